/*
 * List row for setting the PIN. Its headline and supporting text read hasPin, so they recompose
 * when that state changes.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.PinSettingItem(pinDialog: MutableIntState, hasPin: MutableState<Boolean>) {
    // A click writes 1 to pinDialog, the state PinChangeItem sets to 2, so the caller can tell
    // which dialog was requested.
    ListItem(
        headlineContent = { PinSettingHeadline(hasPin) },
        supportingContent = { PinSettingSupporting(hasPin) },
        modifier = Modifier.clickable { pinDialog.intValue = 1 }
    )
}
