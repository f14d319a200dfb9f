package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralvavia.tsuzuri.data.Category
import com.ralvavia.tsuzuri.data.DiaryRepository
import com.ralvavia.tsuzuri.data.IMPORT_PALETTE
import kotlinx.coroutines.launch

/** カテゴリ色の選択肢は取り込み時のパレットと同じ。 */
private val CATEGORY_COLORS = IMPORT_PALETTE

/** カテゴリ名の上限（取り込みと同じ 20 文字）。 */
private const val NAME_MAX = 20

private const val DUPLICATE = "同じ名前のカテゴリがあります"

/** カテゴリの一覧・追加・名前と色の変更・削除（記事は未分類になる）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CategoryScreen(repo: DiaryRepository, onBack: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    var version by remember { mutableIntStateOf(0) }
    // adding は追加ダイアログ、editing は変更ダイアログの対象
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Category?>(null) }
    var deleting by remember { mutableStateOf<Category?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(version) { categories = repo.categories() }

    fun changed() { version++; onChanged() }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("カテゴリ") },
            navigationIcon = { BackNavigationIcon(onBack) },
            actions = {
                IconButton(onClick = { error = null; adding = true }) {
                    Icon(Icons.Default.Add, contentDescription = "カテゴリを追加")
                }
            },
        )
    }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(bottom = 32.dp)) {
            if (categories.isEmpty()) item {
                Text("カテゴリはありません", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            items(categories, key = { it.id }) { c ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { error = null; editing = c }
                        .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ColorDot(c.color)
                    Text(c.name, Modifier.weight(1f).padding(start = 12.dp))
                    IconButton(onClick = { deleting = c }) {
                        Icon(Icons.Default.Delete, contentDescription = "削除", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    if (adding || editing != null) {
        val target = editing
        CategoryDialog(
            title = if (target == null) "カテゴリを追加" else "カテゴリを変更",
            initialName = target?.name ?: "",
            initialColor = target?.color ?: CATEGORY_COLORS[categories.size % CATEGORY_COLORS.size],
            error = error,
            onDismiss = { adding = false; editing = null },
            onSave = { name, color ->
                scope.launch {
                    val ok = if (target == null) repo.addCategory(name, color) != -1L
                    else repo.updateCategory(target.copy(name = name, color = color))
                    if (ok) { adding = false; editing = null; changed() } else error = DUPLICATE
                }
            },
        )
    }

    deleting?.let { c ->
        ConfirmDialog(
            title = "カテゴリを削除",
            text = "「${c.name}」を削除しますか？\nこのカテゴリの記事は未分類になります。",
            confirmLabel = "削除",
            onConfirm = {
                deleting = null
                scope.launch { repo.deleteCategory(c.id); changed() }
            },
            onDismiss = { deleting = null },
        )
    }
}

@Composable
private fun ColorDot(color: Int, selected: Boolean = false, onClick: (() -> Unit)? = null) {
    var m = Modifier.size(if (onClick == null) 16.dp else 26.dp).background(Color(color), CircleShape)
    if (selected) m = m.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
    if (onClick != null) m = m.clickable(onClick = onClick)
    Box(m)
}

/** 名前（前後の空白を除いて 1〜20 文字）と色を選ぶ。 */
@Composable
private fun CategoryDialog(
    title: String,
    initialName: String,
    initialColor: Int,
    error: String?,
    onDismiss: () -> Unit,
    onSave: (String, Int) -> Unit,
) {
    var name by remember { mutableStateOf(initialName) }
    var color by remember { mutableIntStateOf(initialColor) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(name.trim(), color) }, enabled = name.isNotBlank()) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(NAME_MAX) },
                    label = { Text("名前") },
                    singleLine = true,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    CATEGORY_COLORS.forEach { c -> ColorDot(c, selected = c == color) { color = c } }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}
