/*
 * Runs the diary app's whole Compose UI from one activity. MainActivity passes each incoming
 * intent into a shared state, and TsuzuriRoot decides between the lock screen and the app content.
 * The lock screen comes back after more than a minute in the background, but only when a PIN
 * exists. AppContent navigates with a back stack of Screen values, saved as short strings, and
 * keeps each screen's input in a SaveableStateHolder keyed by stack position. Sync, file import,
 * saving, deleting and settings changes bump a shared refreshKey so that screens reload their
 * data.
 */
package com.ralvavia.tsuzuri

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.toMutableStateList
import com.ralvavia.tsuzuri.ui.CategoryScreen
import com.ralvavia.tsuzuri.ui.DetailScreen
import com.ralvavia.tsuzuri.ui.EditorScreen
import com.ralvavia.tsuzuri.ui.HomeScreen
import com.ralvavia.tsuzuri.ui.LockScreen
import com.ralvavia.tsuzuri.ui.SearchScreen
import com.ralvavia.tsuzuri.ui.theme.DiaryStyles
import com.ralvavia.tsuzuri.ui.theme.DiaryTheme
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

/** 起動画面。共有で届いた Intent を TsuzuriRoot に渡す（生体認証のため FragmentActivity）。 */
class MainActivity : FragmentActivity() {
    /**
     * Holds the intent that has not been handled yet; AppContent's effect reads it and sets it
     * back to null once it has taken it.
     */
    private val shared = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start, so recreation after rotation or process death does not import or
        // prefill the launch intent again.
        if (savedInstanceState == null) shared.value = intent
        setContent { TsuzuriRoot(application as TsuzuriApp, shared) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Assigning shared restarts AppContent's effect, so a share into the running app is
        // handled without recreating the activity.
        setIntent(intent)
        shared.value = intent
    }
}

// バックグラウンドからこの時間を超えて戻ったらロックする
private const val LOCK_AFTER_MS = 60_000L

// スタックは文字列にして保存（プロセス死・端末回転後に復元するため）
private fun Screen.encode(): String = when (this) {
    // Fields are joined with "|"; Detail(42) becomes "D|42" and an Edit with a null id leaves an
    // empty field, as in "E||" followed by the date.
    Screen.Home -> "H"
    is Screen.Detail -> "D|$id"
    is Screen.Edit -> "E|${id ?: ""}|$date"
    Screen.Search -> "S"
    Screen.Settings -> "T"
    Screen.Categories -> "C"
    Screen.Sync -> "Y"
}

/**
 * Reverses encode: an empty id field in "E" gives toLongOrNull() == null, so it becomes a new
 * entry, and any unknown code, "H" included, becomes Home.
 */
private fun decodeScreen(s: String): Screen {
    val p = s.split("|")
    return when (p[0]) {
        "C" -> Screen.Categories
        "D" -> Screen.Detail(p[1].toLong())
        "E" -> Screen.Edit(p[1].toLongOrNull(), p[2])
        "S" -> Screen.Search
        "T" -> Screen.Settings
        "Y" -> Screen.Sync
        else -> Screen.Home
    }
}

@Composable
fun TsuzuriRoot(app: TsuzuriApp, shared: MutableState<Intent?>) {
    // Clamps the stored index so that an out-of-range saved value cannot index past the end of
    // DiaryStyles.all.
    var styleIndex by rememberSaveable { mutableIntStateOf(app.settings.styleIndex.coerceIn(0, DiaryStyles.all.lastIndex)) }
    // オートロック
    var locked by rememberSaveable { mutableStateOf(app.pins.hasPin) }
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        // Zero means no stop has been seen yet, so the ON_START on first launch never locks;
        // elapsedRealtime is not affected by changes to the wall clock.
        var stoppedAt = 0L
        val obs = androidx.lifecycle.LifecycleEventObserver { _, ev ->
            when (ev) {
                androidx.lifecycle.Lifecycle.Event.ON_STOP -> stoppedAt = android.os.SystemClock.elapsedRealtime()
                // For example, a stop at 10_000 ms and a start at 75_000 ms gives 65_000 > 60_000,
                // which locks; a start at 70_000 gives exactly 60_000, which does not lock.
                androidx.lifecycle.Lifecycle.Event.ON_START ->
                    if (stoppedAt != 0L && app.pins.hasPin &&
                        android.os.SystemClock.elapsedRealtime() - stoppedAt > LOCK_AFTER_MS) locked = true
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removes the observer when the lifecycle owner changes or the root leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // Keeps the content's saved state (back stack, drafts) while the lock screen replaces it.
    val contentState = rememberSaveableStateHolder()
    DiaryTheme(style = DiaryStyles.all[styleIndex]) {
        // The content is not composed at all while locked, so nothing behind the lock screen is
        // shown; its state is saved in contentState and comes back on unlock.
        if (locked) LockScreen(verify = app.pins::verify, biometricEnabled = app.pins.biometricEnabled,
            onUnlocked = { locked = false })
        else contentState.SaveableStateProvider("app") {
            // Updates the live theme index and also writes it to settings so the choice survives
            // restarts.
            AppContent(app, styleIndex, shared) { i -> styleIndex = i; app.settings.styleIndex = i }
        }
    }
}

@Composable
private fun AppContent(app: TsuzuriApp, styleIndex: Int, shared: androidx.compose.runtime.MutableState<Intent?>,
                       onStyle: (Int) -> Unit) {
    val repo = app.repo
    // 画面遷移はバックスタックで持つ（戻るで一つ前へ）
    val stack = rememberSaveable(
        saver = listSaver<SnapshotStateList<Screen>, String>(
            save = { l -> l.map { it.encode() } },
            restore = { l -> l.map { decodeScreen(it) }.toMutableStateList() },
        )
    ) { mutableStateListOf<Screen>(Screen.Home) }
    // Keyed through keyAt, so each stack entry keeps its own saved input.
    val holder = rememberSaveableStateHolder()
    // 一覧を再取得させるための版
    val refreshKey = remember { mutableIntStateOf(0) }
    // 同期中かどうか
    val syncing = remember { androidx.compose.runtime.mutableStateOf(false) }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // 同期：自動（起動時）は静かに、手動はトーストで結果を出す。
    fun runSync(quiet: Boolean) {
        // Skips the call while a sync is already running or no device is paired, so at most one
        // sync runs at a time.
        if (syncing.value || !app.sync.prefs.paired) return
        syncing.value = true
        scope.launch {
            // Lists reload only when entries or images actually came down; a failure toast uses
            // the exception's message or falls back to the fixed text.
            runCatching { app.sync.sync() }
                .onSuccess { r ->
                    if (r.received > 0 || r.imagesDown > 0) refreshKey.intValue++
                    if (!quiet) android.widget.Toast.makeText(ctx, r.message, android.widget.Toast.LENGTH_SHORT).show()
                }
                .onFailure { if (!quiet) android.widget.Toast.makeText(ctx, it.message ?: "同期できませんでした",
                    android.widget.Toast.LENGTH_LONG).show() }
            // Cleared after either outcome, so the next runSync call is not blocked.
            syncing.value = false
        }
    }
    // AppContent leaves composition while locked, so this effect also runs again after each
    // unlock.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        if (app.sync.prefs.autoSync) runSync(quiet = true)   // 自動同期が有効なら起動時に同期
    }
    // Kept as ISO strings so rememberSaveable can store them; they are parsed again where Home
    // uses them.
    var selectedDate by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var displayMonth by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }

    // Moves the displayed month to the month of the chosen day so the selection is always visible.
    fun showDate(d: LocalDate) { selectedDate = d.toString(); displayMonth = YearMonth.from(d).toString() }

    // 共有（テキスト／ファイル）
    var prefill by remember { mutableStateOf<Pair<String, String>?>(null) } // title, body
    // Keyed on the intent itself, so each new share restarts the effect.
    LaunchedEffect(shared.value) {
        val intent = shared.value ?: return@LaunchedEffect
        // Clearing the intent first stops it being handled twice. The effect then restarts with
        // null and returns at once, so the import runs in the screen's scope, which that restart
        // does not cancel.
        shared.value = null
        // A stream extra means a file share, which is imported; without one, the intent's text or
        // subject goes to a new editor.
        val stream = androidx.core.content.IntentCompat.getParcelableExtra(intent, android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)
        if (stream != null) scope.launch {
            // ファイルは取り込み、テキストはエディタへ
            val r = runCatching { com.ralvavia.tsuzuri.export.Exporter.importFile(ctx, repo, stream) }
                .getOrElse { "取り込めませんでした：${it.message}" }
            // Bumped even when the import fails, because the toast then shows the error text
            // instead of a result.
            refreshKey.intValue++
            android.widget.Toast.makeText(ctx, r, android.widget.Toast.LENGTH_LONG).show()
        } else {
            val text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT).orEmpty()
            val sub = intent.getStringExtra(android.content.Intent.EXTRA_SUBJECT).orEmpty()
            // Shares that are blank in both fields are ignored, so no empty editor is opened.
            if (text.isNotBlank() || sub.isNotBlank()) {
                // Uses at most the first 60 characters of the subject as the title; a share that
                // has only text gets an empty title.
                prefill = sub.take(60) to text
                // The new Edit has a null id, which is the only case where the editor reads
                // prefill.
                stack.add(Screen.Edit(null, LocalDate.now().toString()))
            }
        }
    }

    // システムの戻る＝一つ前へ（ルートでは抜ける）
    BackHandler(enabled = stack.size > 1) { popScreen(stack, holder) }

    // The top of the stack is the only screen that is composed.
    val current = stack[stack.lastIndex]
    // 画面ごとに入力状態を保持（他の画面から戻っても消えない）
    holder.SaveableStateProvider(key = keyAt(stack, stack.lastIndex)) {
        // When a new entry is saved, the editor is popped and its Detail screen is pushed; an
        // existing entry just pops back. Home's month change selects today in the current month,
        // and day 1 in any other month.
        when (val s = current) {
            is Screen.Home -> HomeScreen(
                repo, refreshKey.intValue, LocalDate.parse(selectedDate), YearMonth.parse(displayMonth),
                onSelectDate = ::showDate,
                onChangeMonth = { ym ->
                    val today = LocalDate.now()
                    displayMonth = ym.toString()
                    selectedDate = if (YearMonth.from(today) == ym) today.toString() else ym.atDay(1).toString()
                },
                onOpen = { id -> stack.add(Screen.Detail(id)) },
                onNew = { stack.add(Screen.Edit(null, selectedDate)) },
                onSearch = { stack.add(Screen.Search) },
                onSettings = { stack.add(Screen.Settings) },
                onSync = { runSync(quiet = false) }, syncAvailable = app.sync.prefs.paired, syncing = syncing.value,
            )
            is Screen.Search -> SearchScreen(repo, refreshKey.intValue,
                onBack = { popScreen(stack, holder) }, onOpen = { id -> stack.add(Screen.Detail(id)) })
            is Screen.Detail -> DetailScreen(repo, s.id, refreshKey.intValue,
                onBack = { popScreen(stack, holder) },
                onEdit = { e -> stack.add(Screen.Edit(e.id, e.date)) },
                onDeleted = { refreshKey.intValue++; popScreen(stack, holder) })
            is Screen.Edit -> EditorScreen(repo, s.id, LocalDate.parse(s.date),
                initialTitle = if (s.id == null) prefill?.first ?: "" else "",
                initialBody = if (s.id == null) prefill?.second ?: "" else "",
                onSaved = { newId, date ->
                    prefill = null; refreshKey.intValue++
                    popScreen(stack, holder)                 // 編集画面を閉じる
                    if (s.id == null) { showDate(date); stack.add(Screen.Detail(newId)) }  // 新規→詳細
                },
                onCancel = { prefill = null; popScreen(stack, holder) })
            is Screen.Settings -> com.ralvavia.tsuzuri.ui.SettingsScreen(
                app, styleIndex, onStyle = onStyle, onBack = { popScreen(stack, holder) },
                onCategories = { stack.add(Screen.Categories) },
                onSync = { stack.add(Screen.Sync) },
                onDataChanged = { refreshKey.intValue++ })
            is Screen.Sync -> com.ralvavia.tsuzuri.ui.SyncScreen(
                app.sync, onBack = { popScreen(stack, holder) }, onSynced = { refreshKey.intValue++ })
            is Screen.Categories -> CategoryScreen(repo, onBack = { popScreen(stack, holder) },
                onChanged = { refreshKey.intValue++ })
        }
    }
}

/**
 * Combining the index with the encoded screen keeps entries apart, so Detail(5) at index 1 gets
 * "1:D|5" and does not share state with the same screen at another depth.
 */
private fun keyAt(stack: androidx.compose.runtime.snapshots.SnapshotStateList<Screen>, i: Int) = "$i:${stack[i].encode()}"
private fun popScreen(stack: androidx.compose.runtime.snapshots.SnapshotStateList<Screen>, holder: androidx.compose.runtime.saveable.SaveableStateHolder) {
    // Does nothing at the root. The key is built before removeAt because it needs the top entry,
    // and removeState drops that entry's input so reopening the screen starts empty.
    if (stack.size > 1) { val k = keyAt(stack, stack.lastIndex); stack.removeAt(stack.lastIndex); holder.removeState(k) }
}
