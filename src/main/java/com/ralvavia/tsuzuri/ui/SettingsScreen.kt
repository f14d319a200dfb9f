/*
 * Builds the settings screen: style choices, PIN and biometric lock controls, sync and category
 * entries, and export, import, backup and restore actions. Each file action opens a system
 * document picker, and the picked Uri is handed to ioTask. ioTask shows an undismissable progress
 * dialog through the busy state, runs the suspend work in the screen's coroutine scope, and toasts
 * the returned message or the error. Restore adds a confirmation step by holding the picked Uri in
 * restoreUri until the user agrees. PIN changes go through PinSetDialog or PinRemoveDialog,
 * selected by pinDialog; both write to app.pins and mirror the result in the local hasPin and
 * bioEnabled state.
 */
package com.ralvavia.tsuzuri.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import com.ralvavia.tsuzuri.TsuzuriApp
import com.ralvavia.tsuzuri.security.BiometricHelper
import com.ralvavia.tsuzuri.security.findFragmentActivity
import com.ralvavia.tsuzuri.ui.theme.DiaryStyles
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    app: TsuzuriApp,
    styleIndex: Int,
    onStyle: (Int) -> Unit,
    onBack: () -> Unit,
    onCategories: () -> Unit,
    onSync: () -> Unit,
    onDataChanged: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values are read from app.pins only on first composition. Afterwards each handler
    // updates the store and the local copy together, so the UI does not re-read the store.
    var hasPin by remember { mutableStateOf(app.pins.hasPin) }
    var bioEnabled by remember { mutableStateOf(app.pins.biometricEnabled) }
    // This can be null. In that case the biometric switch is disabled, because
    // BiometricHelper.authenticate needs the activity.
    val fa = remember(ctx) { ctx.findFragmentActivity() }
    val bioAvailable = remember(ctx) { BiometricHelper.isAvailable(ctx) }
    val bioReason = remember(ctx) { BiometricHelper.unavailableReason(ctx) }

    // A value of 1 opens PinSetDialog and 2 opens PinRemoveDialog. Every dialog callback sets it
    // back to 0, which removes the dialog and its remembered field text.
    var pinDialog by remember { mutableIntStateOf(0) } // 0none,1set,2remove
    // While non-null, this holds the progress message shown in the blocking dialog at the end of
    // this function.
    var busy by remember { mutableStateOf<String?>(null) }
    var restoreUri by remember { mutableStateOf<Uri?>(null) }

    // BASIC_ISO_DATE formats the date as eight digits with no separators. It is used only in the
    // suggested file names below.
    val today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)

    // Each CreateDocument launcher receives the suggested file name from launch(). Its callback
    // gets null when the picker is cancelled, and then no task starts.
    val htmlLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/html"),
    ) { u ->
        if (u != null) ioTask(scope, { busy = it }, ctx, "HTMLを書き出しています…") { htmlExport(ctx, app, styleIndex, u) }
    }
    val txtLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain"),
    ) { u ->
        if (u != null) ioTask(scope, { busy = it }, ctx, "テキストを書き出しています…") { textExport(ctx, app, u) }
    }
    val csvLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { u ->
        if (u != null) ioTask(scope, { busy = it }, ctx, "CSVを書き出しています…") { writeCsv(ctx, app, u) }
    }
    val mdLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/markdown"),
    ) { u ->
        if (u != null) ioTask(scope, { busy = it }, ctx, "Markdownを書き出しています…") { markdownExport(ctx, app, u) }
    }
    // Cancelling the multi-select picker yields an empty list, so nothing runs. onDataChanged is
    // passed through to importFiles rather than called here.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        if (uris.isNotEmpty()) ioTask(scope, { busy = it }, ctx, "取り込んでいます…") {
            importFiles(ctx, app, uris, onDataChanged)
        }
    }
    val backupLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { u ->
        if (u != null) ioTask(scope, { busy = it }, ctx, "バックアップしています…") { backupTo(ctx, app, u) }
    }
    // Picking a file does not restore anything yet. It only stores the Uri, which makes the
    // confirmation dialog below appear; a cancelled picker stores null and shows nothing.
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { u -> restoreUri = u }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("設定") },
            navigationIcon = { TextButton(onClick = onBack) { Text("戻る") } },
        )
    }) { pad ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(bottom = 32.dp)) {
            item { SectionLabel("描画スタイル") }
            // The list position i serves as the style index, so styleIndex must be a position in
            // DiaryStyles.all for exactly one radio button to be selected.
            itemsIndexed(DiaryStyles.all) { i, s ->
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onStyle(i) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = i == styleIndex, onClick = { onStyle(i) })
                    Column(modifier = Modifier.padding(start = 8.dp)) {
                        Text(s.name)
                        Text(s.description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            item { SectionLabel("ロック") }
            // Tapping the row when a PIN exists opens the remove dialog, not the change dialog.
            // Changing a PIN uses the separate row shown only while hasPin is true.
            item { SettingRow("パスワード設定", if (hasPin) "設定済み（日記を開くときに入力）" else "未設定") { pinDialog = if (hasPin) 2 else 1 } }
            item {
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("生体認証")
                        // The missing-PIN message takes precedence, so bioReason appears only once
                        // a PIN is set and biometrics are unavailable.
                        Text(
                            if (!hasPin) "先にパスワードを設定してください"
                            else if (!bioAvailable) bioReason
                            else "端末の指紋・顔認証で解除できます（パスワードはフォールバック）",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // checked reads false whenever biometrics are unavailable, even if the stored
                    // flag is on. Turning off needs no prompt; turning on is saved only in onSuccess,
                    // so a failed or cancelled prompt leaves both the stored flag and the switch off.
                    Switch(
                        checked = bioEnabled && bioAvailable,
                        enabled = hasPin && bioAvailable && fa != null,
                        onCheckedChange = { on ->
                            if (!on) { app.pins.setBiometricEnabled(false); bioEnabled = false; return@Switch }
                            val act = fa ?: return@Switch
                            BiometricHelper.authenticate(
                                act, "生体認証を設定",
                                onSuccess = { app.pins.setBiometricEnabled(on); bioEnabled = on },
                            )
                        },
                    )
                }
            }
            if (hasPin) {
                // This opens mode 1 while hasPin is true, so PinSetDialog requires and verifies
                // the current PIN before accepting a new one.
                item { SettingRow("パスワードを変更", "現在のパスワードで変更できます") { pinDialog = 1 } }
            }

            item { SectionLabel("同期（今後の機能・WebDAV）") }
            item { SyncItem(app, onSync) }

            item { SectionLabel("カテゴリ") }
            item { SettingRow("カテゴリの管理", "追加・削除・並び替え", onCategories) }

            item { SectionLabel("書き出し / 取り込み") }
            item { SettingRow("HTMLで書き出し", "選択中スタイルのhtml(1枚)") { htmlLauncher.launch("tsuzuri-$today.html") } }
            item { SettingRow("テキストで書き出し", ".txt(1つ)") { txtLauncher.launch("tsuzuri-$today.txt") } }
            item { SettingRow("CSVで書き出し", ".csv(1つ)") { csvLauncher.launch("tsuzuri-$today.csv") } }
            item { SettingRow("Markdownで書き出し", ".md(1つ)") { mdLauncher.launch("tsuzuri-$today.md") } }
            item { SettingRow("ファイルを取り込む", "選んだファイルを記事として追加します") { importLauncher.launch(arrayOf("*/*")) } }

            item { SectionLabel("バックアップ") }
            item {
                SettingRow("全データをバックアップ", "記事・カテゴリー・画像を1つのzipに") {
                    backupLauncher.launch("tsuzuri-backup-$today.zip")
                }
            }
            item { SettingRow("バックアップから復元", "zipを選び、現在のデータを置き換えます") { restoreLauncher.launch(arrayOf("*/*")) } }
            item {
                Text(
                    "定期的なバックアップをおすすめします。",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
        }
    }

    // Mode 2 is the only other value set anywhere, so the else branch covers it.
    if (pinDialog != 0) {
        if (pinDialog == 1) {
            PinSetDialog(
                requireCurrent = hasPin,
                verify = app.pins::verify,
                onDismiss = { pinDialog = 0 },
                onSet = { pin ->
                    app.pins.setPin(pin); hasPin = true; pinDialog = 0
                    Toast.makeText(ctx, "パスワードを設定しました", Toast.LENGTH_SHORT).show()
                },
            )
        } else {
            PinRemoveDialog(
                verify = app.pins::verify,
                onDismiss = { pinDialog = 0 },
                onRemoved = {
                    app.pins.clear(); hasPin = false; bioEnabled = false; pinDialog = 0
                    Toast.makeText(ctx, "パスワードを解除しました", Toast.LENGTH_SHORT).show()
                },
            )
        }
    }

    // The dialog stays open as long as restoreUri is non-null. Both buttons clear it.
    restoreUri?.let { u ->
        ConfirmDialog(
            "バックアップから復元",
            "現在の記事・カテゴリー・画像はすべて削除され、バックアップの内容に置き換わります。よろしいですか？",
            "復元",
            {
                // The Uri is cleared before the task starts, so the confirmation dialog closes and
                // cannot launch a second restore while the progress dialog is up.
                restoreUri = null
                ioTask(scope, { busy = it }, ctx, "復元しています…") { restoreFrom(ctx, app, u, onDataChanged) }
            },
            { restoreUri = null },
        )
    }

    busy?.let {
        // Both onDismissRequest and confirmButton are empty, so the user cannot close this dialog.
        // It goes away only when ioTask sets busy back to null.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp))
                    Spacer(Modifier.width(16.dp))
                    Text(it)
                }
            },
        )
    }
}

/** コルーチンで実行し、結果をトーストで示す。 */
private fun ioTask(
    scope: CoroutineScope,
    setBusy: (String?) -> Unit,
    ctx: android.content.Context,
    message: String,
    block: suspend () -> String,
) {
    // The busy state is set synchronously before the coroutine starts, so the progress dialog
    // appears on the same recomposition as the picker result.
    setBusy(message)
    scope.launch {
        // runCatching turns any exception from block into a failed Result. The busy state is
        // therefore cleared on both success and failure.
        val r = runCatching { block() }
        setBusy(null)
        // On success the toast shows the string returned by block. On failure it shows the error
        // prefix followed by the exception message.
        android.widget.Toast.makeText(
            ctx,
            r.getOrElse { "エラー：" + it.message },
            android.widget.Toast.LENGTH_LONG,
        ).show()
    }
}

@Composable
private fun PinField(value: String, label: String, onChange: (String) -> Unit) {
    // Every edit is reduced to digits and cut to eight characters before reaching state. For
    // example, pasting "12a3456789" stores "12345678", so the 4–8 digit rule needs only a
    // lower-bound check.
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() }.take(8)) },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}

/** 現在のパスワードを知っていれば変更できる。 */
@Composable
private fun PinSetDialog(
    requireCurrent: Boolean,
    verify: (String) -> Boolean,
    onDismiss: () -> Unit,
    onSet: (String) -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The fields are remembered inside this composable, so they start empty each time the dialog
    // is opened.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                error = when {
                    // The checks run in this order and only the first failing one is shown. For
                    // example, a wrong current PIN is reported even if the new PIN is too short.
                    // verify is called only when requireCurrent is true, so first-time setup never
                    // checks an empty current value.
                    requireCurrent && !verify(current) -> "現在のパスワードが違います"
                    // Because PinField caps input at eight digits, this check alone enforces the
                    // 4–8 range. For example, "123" fails here even if the confirmation matches.
                    pin.length < 4 -> "4桁以上で入力してください"
                    pin != confirm -> "確認用と一致しません"
                    else -> null
                }
                if (error == null) onSet(pin)
            }) { Text("設定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
        title = { Text(if (requireCurrent) "パスワードを変更" else "パスワードを設定") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("数字4〜8桁。忘れると日記を開けなくなるのでご注意ください。", style = MaterialTheme.typography.bodySmall)
                // Without requireCurrent the current field is hidden, and current stays empty and
                // is never verified.
                if (requireCurrent) PinField(current, "現在のパスワード") { current = it }
                PinField(pin, "新しいパスワード") { pin = it }
                PinField(confirm, "新しいパスワード（確認）") { confirm = it }
                // The error is recomputed only when the confirm button is pressed, so editing a
                // field leaves the old message visible until the next press.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
    )
}

@Composable
private fun PinRemoveDialog(
    verify: (String) -> Boolean,
    onDismiss: () -> Unit,
    onRemoved: () -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var err by remember { mutableStateOf(false) }
    // Removal proceeds only when verify accepts the typed PIN. Otherwise the dialog stays open and
    // shows the error line.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { if (verify(current)) onRemoved() else err = true }) { Text("解除する") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("キャンセル") } },
        title = { Text("パスワードを解除") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing clears the error flag, so the mismatch message disappears as soon as the
                // user edits the field.
                PinField(current, "現在のパスワード") { current = it; err = false }
                if (err) Text("パスワードが違います", color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
