/*
 * List row for sync that shows pairing status from app.sync.prefs and passes clicks to the
 * caller's onSync.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralvavia.tsuzuri.TsuzuriApp

@Composable
fun LazyItemScope.SyncItem(app: TsuzuriApp, onSync: () -> Unit) {
    // This row does not start a sync itself; that is left to onSync.
    ListItem(
        headlineContent = { SyncHeadline() },
        supportingContent = { SyncSupporting(app.sync.prefs) },
        modifier = Modifier.clickable { onSync() }
    )
}
