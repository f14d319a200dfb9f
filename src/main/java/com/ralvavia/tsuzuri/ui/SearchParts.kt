/*
 * Holds helpers for the search screen. doSearch is shared by the keyboard search action and the
 * search button, and SearchResultsHeader reports how many entries came back.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.ralvavia.tsuzuri.data.DiaryEntry

/** Clears focus and bumps searchCount, which reruns the search effect. */
fun doSearch(focus: FocusManager, searchCount: MutableIntState) {
    // Clearing focus first closes the keyboard. Incrementing gives a new value on every press, so
    // repeating the same query still counts as a change.
    focus.clearFocus(); searchCount.intValue++
}

/** 検索結果の件数。 */
@Composable
fun SearchResultsHeader(results: List<DiaryEntry>) {
    // An empty list shows a not-found message instead of a count of zero.
    Text(
        if (results.isEmpty()) "見つかりませんでした" else "${results.size}件見つかりました",
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
