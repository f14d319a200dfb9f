/*
 * Runs the diary search screen: the query fields, a search counter, the results and the open date
 * field are held in state holders that SearchForm edits directly. A LaunchedEffect runs the
 * repository search again whenever the counter or refreshKey changes. Results appear below the
 * form in one lazy list, and a date dialog writes the chosen day back into the from or to field.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import com.ralvavia.tsuzuri.R
import com.ralvavia.tsuzuri.data.Category
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.data.DiaryRepository
import com.ralvavia.tsuzuri.data.SearchQuery
import java.time.LocalDate

/**
 * 「さぐる」— search by keyword, category and date range.
 *
 * The search only runs when explicitly triggered (each trigger bumps
 * searchCount), never on every keystroke.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    repo: DiaryRepository,
    refreshKey: Int,
    onBack: () -> Unit,
    onOpen: (Long) -> Unit,
) {
    val focus = LocalFocusManager.current
    // Query fields use rememberSaveable, so they survive recreation; from and to hold
    // LocalDate.toString text that is parsed back with LocalDate::parse.
    val keywordState = rememberSaveable { mutableStateOf("") }; var keyword by keywordState
    val categoryIdState = rememberSaveable { mutableStateOf<Long?>(null) }; var categoryId by categoryIdState
    val fromState = rememberSaveable { mutableStateOf<String?>(null) }; var from by fromState
    val toState = rememberSaveable { mutableStateOf<String?>(null) }; var to by toState
    // Because the counter is saveable but the results are not, a nonzero count after recreation
    // makes the effect below fetch the lost results again.
    val searchCountState = rememberSaveable { mutableIntStateOf(0) }; val searchCount by searchCountState
    val resultsState = remember { mutableStateOf<List<DiaryEntry>?>(null) }; var results by resultsState
    val categoriesState = remember { mutableStateOf(listOf<Category>()) }; var categories by categoriesState
    val pickingState = remember { mutableIntStateOf(0) }; var picking by pickingState // 0 none, 1 from, 2 to

    // Categories are fetched again whenever refreshKey changes.
    LaunchedEffect(refreshKey) { categories = repo.categories() }
    // The query fields are read only when the effect launches, so editing the keyword alone never
    // searches; a count of 0 leaves results null.
    LaunchedEffect(searchCount, refreshKey) {
        if (searchCount > 0) {
            results = repo.search(
                SearchQuery(
                    keyword = keyword,
                    categoryId = categoryId,
                    from = from?.let(LocalDate::parse),
                    to = to?.let(LocalDate::parse),
                )
            )
        }
    }

    // Rebuilt on every recomposition so each DiaryEntryItem can look up its category by id.
    val catMap = categories.associateBy { it.id }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.search_title)) },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).imePadding(),
        ) {
            // The form sits inside the list, so it scrolls away together with the results.
            item {
                SearchForm(
                    focus, searchCountState, keywordState, categoryIdState, categoriesState, pickingState,
                    fromState, toState, resultsState,
                )
            }
            // Null hides the whole results section, while an empty list still shows the header.
            results?.let { rs ->
                item { SearchResultsHeader(rs) }
                // Keying rows by entry id keeps each row's state with its entry when the results
                // change.
                items(rs, key = { it.id }) { e ->
                    DiaryEntryItem(e, repo = repo, catMap = catMap, onClick = onOpen)
                }
            }
        }
    }

    if (picking != 0) {
        // The dialog starts on the field's saved date or, if that is unset, on today.
        val initial = when (picking) {
            1 -> from
            else -> to
        }?.let(LocalDate::parse) ?: LocalDate.now()
        DatePickDialog(initial, { picking = 0 }) { sel ->
            if (picking == 1) from = sel.toString() else to = sel.toString()
        }
    }
}
