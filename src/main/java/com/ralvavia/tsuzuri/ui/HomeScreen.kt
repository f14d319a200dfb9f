/*
 * Draws the diary home screen: a top bar with search, optional sync and settings actions, a button
 * for a new entry, and a scrolling list that starts with a calendar header and a heading before
 * the entries. Three effects load categories, the marked days of the shown month and the visible
 * entries from the repository into local state. Each effect reruns when one of its keys changes,
 * and bumping refreshKey reloads all three. The selected date and displayed month belong to the
 * caller and change only through onSelectDate and onChangeMonth.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvavia.tsuzuri.data.Category
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.data.DiaryRepository
import java.time.LocalDate
import java.time.YearMonth

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    repo: DiaryRepository,
    refreshKey: Int,
    selectedDate: LocalDate,
    displayMonth: YearMonth,
    onSelectDate: (LocalDate) -> Unit,
    onChangeMonth: (YearMonth) -> Unit,
    onOpen: (Long) -> Unit,
    onNew: () -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    syncAvailable: Boolean = false,
    syncing: Boolean = false,
    onSync: () -> Unit = {},
) {
    // Only the day/month toggle is saveable; the fetched lists use plain remember because the
    // effects below refill them after recreation.
    var monthMode by rememberSaveable { mutableStateOf(false) }
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var marked by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var entries by remember { mutableStateOf<List<DiaryEntry>>(emptyList()) }

    LaunchedEffect(refreshKey) { categories = repo.categories() }
    // Marked days are fetched per displayed month, so paging the calendar refetches them even if
    // the selected date stays put.
    LaunchedEffect(displayMonth, refreshKey) { marked = repo.markedDays(displayMonth) }
    // Keyed on all four values so any change reloads; in day mode a month change just reruns the
    // same date query, and in month mode a date change reruns the same month query.
    LaunchedEffect(selectedDate, displayMonth, monthMode, refreshKey) {
        entries = if (monthMode) repo.entriesInMonth(displayMonth)
        else repo.entriesOnDate(selectedDate)
    }

    // Rebuilt on each recomposition; if two categories share an id, associateBy keeps the last
    // one.
    val catMap = categories.associateBy { it.id }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("綴り") },
                actions = {
                    IconButton(onClick = onSearch) {
                        Icon(Icons.Default.Search, contentDescription = "検索")
                    }
                    if (syncAvailable) {
                        // Disabled while syncing so a second sync cannot start before the first
                        // ends.
                        IconButton(onClick = onSync, enabled = !syncing) {
                            Icon(Icons.Default.Sync, contentDescription = "同期")
                        }
                    }
                    IconButton(onClick = onSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "設定")
                    }
                },
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("新しい日記") },
                icon = { Icon(Icons.Default.Edit, contentDescription = null) },
                onClick = onNew,
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            item {
                // The header gets a setter lambda, so toggling month mode there changes the local
                // state and triggers the entry effect above.
                HomeHeader(
                    displayMonth, selectedDate, onChangeMonth, monthMode, { monthMode = it }, onSelectDate, marked,
                )
            }
            item { EntryListHeading(monthMode, selectedDate, displayMonth) }

            // Entries start empty, so this placeholder also shows until the first query returns.
            if (entries.isEmpty()) item { EmptyEntries(monthMode) }

            // Keys must be unique ids; LazyColumn rejects duplicate keys.
            items(entries, key = { it.id }) { entry ->
                DiaryEntryItem(entry, repo, onOpen, catMap, monthMode)
            }
        }
    }
}
