/*
 * Draws a search form inside a lazy list item, with a keyword field, a category picker, start and
 * end date buttons, and clear and search buttons. All of its state belongs to the caller and is
 * passed in as MutableState holders, so each edit here is seen by whoever else reads them. The
 * keyboard's search action and the search button both call doSearch with the same focus manager
 * and counter.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.ralvavia.tsuzuri.data.Category
import com.ralvavia.tsuzuri.data.DiaryEntry

/**
 * Takes no value of its own; it reads and writes only the holders it is given.
 */
@Composable
fun LazyItemScope.SearchForm(
    focus: FocusManager,
    searchCount: MutableIntState,
    keyword: MutableState<String>,
    categoryId: MutableState<Long?>,
    categories: MutableState<List<Category>>,
    picking: MutableIntState,
    from: MutableState<String?>,
    to: MutableState<String?>,
    results: MutableState<List<DiaryEntry>?>
) {
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A single-line field with ImeAction.Search, so pressing the keyboard's search key runs
        // the same doSearch call as the search button.
        OutlinedTextField(
            value = keyword.value, onValueChange = { keyword.value = it },
            label = { Text("キーワード") }, leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { doSearch(focus, searchCount) })
        )
        // Given includeAll = true; whatever id it reports, null included, is stored in categoryId
        // unchanged.
        CategoryPicker(
            categories.value, categoryId.value, includeAll = true,
            onChange = { categoryId.value = it }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Sets picking to 1 for the start date; the end button below sets 2. The buttons only
            // record which one was pressed.
            OutlinedButton(onClick = { picking.intValue = 1 }, modifier = Modifier.weight(1f)) {
                // Shows the chosen date, or a grey placeholder while from is null.
                Text(from.value ?: "開始日", color = if (from.value == null) Color.Gray else Color.Unspecified)
            }
            OutlinedButton(onClick = { picking.intValue = 2 }, modifier = Modifier.weight(1f)) {
                Text(to.value ?: "終了日", color = if (to.value == null) Color.Gray else Color.Unspecified)
            }
        }
        Row(verticalAlignment = Alignment.Top) {
            // Resets keyword, category, both dates and results in one tap, but leaves searchCount
            // and picking unchanged.
            TextButton(onClick = {
                keyword.value = ""; categoryId.value = null
                from.value = null; to.value = null; results.value = null
            }) { Text("クリア") }
            // The weighted spacer pushes the search button to the far end of the row.
            Spacer(Modifier.weight(1f))
            Button(onClick = { doSearch(focus, searchCount) }) { Text("検索") }
        }
    }
}
