/*
 * List row that asks for the PIN change dialog by writing to the shared pinDialog selector. The
 * caller decides what each value shows.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.PinChangeItem(pinDialog: MutableIntState) {
    // Unlike PinSettingItem, it takes no hasPin and shows fixed text.
    ListItem(
        headlineContent = { PinChangeHeadline() },
        supportingContent = { PinChangeSupporting() },
        // Writes 2 to the pinDialog state it shares with PinSettingItem.
        modifier = Modifier.clickable { pinDialog.intValue = 2 }
    )
}
