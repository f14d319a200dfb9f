/*
 * Shows one diary entry loaded from the repository by id, with a header line, an optional category
 * badge, Markdown body, attached images and a last-updated footer. A keyed effect loads the entry
 * and its category into local state, and the Scaffold renders from that state, so nothing appears
 * until loading finishes. The top bar offers edit, share and delete once an entry exists; delete
 * goes through a confirmation dialog before calling the repository and then onDeleted. Tapping an
 * image stores its name, which opens a full-screen dialog viewer until the user taps or dismisses
 * it.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.ralvavia.tsuzuri.data.Category
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.data.DiaryRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** 記事詳細。画像をタップすると全画面ビューアを開く。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(
    repo: DiaryRepository,
    id: Long,
    refreshKey: Int,
    onBack: () -> Unit,
    onEdit: (DiaryEntry) -> Unit,
    onDeleted: () -> Unit,
) {
    // Delete runs in this composition-bound scope, so leaving the screen cancels it along with the
    // callback that follows it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These states survive recomposition only; entry and category are refilled by the effect
    // below, while confirmDelete and openImage are purely UI toggles.
    var entry by remember { mutableStateOf<DiaryEntry?>(null) }
    var category by remember { mutableStateOf<Category?>(null) }
    var notFound by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var openImage by remember { mutableStateOf<String?>(null) }

    // Keyed on both id and refreshKey, so a caller can force a reload of the same id by changing
    // refreshKey; a new key cancels any load still running.
    LaunchedEffect(id, refreshKey) {
        val e = repo.entry(id)
        entry = e
        if (e?.categoryId != null) {
            // The category is found by scanning every category for a matching id; an id with no
            // match leaves the badge hidden rather than failing.
            category = repo.categories().firstOrNull { it.id == e.categoryId }
        } else {
            category = null
        }
        // Set last, so while loading entry is null and notFound is still false, which renders an
        // empty body instead of the not-found message.
        notFound = e == null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
                    }
                },
                actions = {
                    entry?.let { e ->
                        IconButton(onClick = { onEdit(e) }) {
                            Icon(Icons.Default.Edit, contentDescription = "編集")
                        }
                        // Receives the current title and body captured from this entry, so it
                        // reflects whatever the last load produced.
                        ShareButton(context, e.title, e.body)
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(
                                Icons.Default.Delete, contentDescription = "削除",
                                tint = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                },
            )
        },
    ) { pad ->
        val e = entry
        // Three cases: still loading (blank), missing (centred message), or loaded (the column
        // below).
        if (e == null) {
            if (notFound) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(pad),
                    contentAlignment = Alignment.Center,
                ) { Text("記事が見つかりません") }
            }
            // Leaves only the content lambda, so the top bar and dialogs below still compose.
            return@Scaffold
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 12.dp),
        ) {
            // LocalDate.parse expects ISO form such as 2-digit month and day separated by hyphens
            // and throws on anything else.
            val d = LocalDate.parse(e.date)
            // trimEnd drops the trailing spaces when weather is empty, e.g. time "09:30" and
            // weather "" give "label  09:30"; an empty time in the middle keeps its double spaces.
            Text(
                "${jpLabel(d)}  ${e.time}  ${e.weather}".trimEnd(),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The spacer sits inside the let so no gap is left when there is no category.
            category?.let {
                Spacer(Modifier.height(6.dp))
                CategoryBadge(it)
            }
            Spacer(Modifier.height(8.dp))
            Text(e.title, style = MaterialTheme.typography.headlineSmall)
            HorizontalDivider(
                Modifier.padding(vertical = 12.dp),
                thickness = 2.dp,
                color = MaterialTheme.colorScheme.primary,
            )
            // Lets the user select and copy the rendered body text.
            SelectionContainer {
                MarkdownText(e.body)
            }
            // Images render in list order; each is resolved to a file through the repository by
            // its stored name.
            e.images.forEach { name ->
                Spacer(Modifier.height(14.dp))
                // FillWidth scales the image to the column width and keeps its aspect ratio, so
                // tall images lengthen the scroll.
                AsyncImage(
                    model = repo.imageFile(name),
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { openImage = name },
                )
            }
            // 末尾に更新日時（薄字）
            Spacer(Modifier.height(24.dp))
            // HH is the 24-hour clock, so a quarter past three in the afternoon shows as 15:15.
            val fmt = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
            // updatedAt is read as epoch milliseconds and shown in the device's current time zone,
            // so the same entry can show different times on differently set devices.
            Text(
                "最終更新：" + Instant.ofEpochMilli(e.updatedAt)
                    .atZone(ZoneId.systemDefault()).format(fmt),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(24.dp))
        }
    }

    if (confirmDelete) {
        // The dialog is hidden before the launch so it is not shown again while the delete runs.
        // onDeleted runs only after delete returns, and both are cancelled if this screen
        // leaves composition first.
        ConfirmDialog(
            title = "記事を削除",
            text = "この記事を削除しますか？\n（添付画像も削除され、元に戻せません）",
            confirmLabel = "削除",
            onConfirm = {
                confirmDelete = false
                scope.launch {
                    repo.delete(id)
                    onDeleted()
                }
            },
            onDismiss = { confirmDelete = false },
        )
    }

    // 全画面ビューア（タップで閉じる）
    openImage?.let { name ->
        Dialog(
            onDismissRequest = { openImage = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // usePlatformDefaultWidth = false lets this box cover the whole screen width; a tap
            // anywhere on it clears openImage and closes the viewer.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { openImage = null },
            ) {
                // Fit keeps the whole image visible, with the black background filling any space
                // left by a differing aspect ratio.
                AsyncImage(
                    model = repo.imageFile(name),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
