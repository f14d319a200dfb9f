package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.PinChangeItem(pinDialog: MutableIntState) {
    // Writes 2 to the pinDialog state it shares with PinSettingItem; remember keeps one click
    // lambda across recompositions.
    val openChangePin = remember { { pinDialog.intValue = 2 } }
    ListItem(
        headlineContent = { PinChangeHeadline() },
        supportingContent = { PinChangeSupporting() },
        modifier = Modifier.clickable(onClick = openChangePin)
    )
}
