package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralvavia.tsuzuri.data.Category
import com.ralvavia.tsuzuri.data.UNCATEGORIZED
import com.ralvavia.tsuzuri.export.TextIO
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** 「2024年5月1日(水)」形式の日付ラベル（書き出しと同じ表記）。 */
fun jpLabel(d: LocalDate): String = TextIO.jpLabel(d.toString())

/** 確認ダイアログ。確定ボタンに confirmLabel、取り消しは「キャンセル」。 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
    )
}

@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
    }
}

/** 日付選択。OK で onPick の後に onDismiss。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickDialog(initial: LocalDate, onDismiss: () -> Unit, onPick: (LocalDate) -> Unit) {
    // DatePicker は UTC の 0 時をミリ秒で扱う。
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let {
                    onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                }
                onDismiss()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
    ) {
        DatePicker(state = state)
    }
}

/**
 * カテゴリ選択。includeAll（検索）では すべて(null)・未分類(UNCATEGORIZED)・各カテゴリ、
 * そうでなければ（編集）未分類(null)・各カテゴリ。
 */
@Composable
fun CategoryPicker(
    categories: List<Category>,
    selectedId: Long?,
    includeAll: Boolean,
    onChange: (Long?) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val choices = buildList {
        if (includeAll) {
            add(null to "すべて"); add(UNCATEGORIZED to "未分類")
        } else add(null to "未分類")
        categories.forEach { add(it.id to it.name) }
    }
    val label = choices.firstOrNull { it.first == selectedId }?.second ?: "未分類"
    Box {
        OutlinedButton(onClick = { open = true }) {
            Text(label)
            Icon(Icons.Default.ArrowDropDown, contentDescription = "カテゴリ")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            choices.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { open = false; onChange(id) },
                )
            }
        }
    }
}
