/*
 * Runs the PC pairing and sync flow through SyncClient, switching on the local paired flag between
 * an unpaired form and a paired status view. Every network call goes through run, which allows one
 * call at a time, clears the old message and error, and turns any thrown exception into error
 * text. When unpaired, the user discovers servers or types a host and port. connect then probes
 * that address, and the returned ProbeResult brings up the verify code and a pairing-code field
 * that feed pair. When paired, the screen shows values from prefs and offers sync now, auto-sync
 * and unpair. Local state mirrors prefs and is re-read after calls that change it.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ralvavia.tsuzuri.sync.FoundServer
import com.ralvavia.tsuzuri.sync.ProbeResult
import com.ralvavia.tsuzuri.sync.SyncClient
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * PCとの同期画面。未ペアリングなら PC を探す／アドレス入力 → 確認コードの照合 → ペアリングコード入力、
 * ペアリング済みなら接続先・最終同期・自動同期・今すぐ同期・ペアリング解除を出す。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SyncScreen(sync: SyncClient, onBack: () -> Unit, onSynced: () -> Unit) {
    // The paired view reads serverName, host and port straight from prefs rather than from state,
    // so they show whatever prefs holds at recomposition.
    val prefs = sync.prefs
    val scope = rememberCoroutineScope()
    // This is read from prefs only on first composition. After that, pairing and unpairing here
    // set it by hand.
    var paired by remember { mutableStateOf(prefs.paired) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    var found by remember { mutableStateOf<List<FoundServer>?>(null) }
    // host, port and code survive configuration changes through rememberSaveable, while found,
    // probe and busy do not, so a rotation drops the server list and the shown verify code. port
    // is kept as text for the field.
    var host by rememberSaveable { mutableStateOf(prefs.host) }
    var port by rememberSaveable { mutableStateOf(prefs.port.toString()) }
    var probe by remember { mutableStateOf<ProbeResult?>(null) }
    var code by rememberSaveable { mutableStateOf("") }

    var autoSync by remember { mutableStateOf(prefs.autoSync) }
    var lastSyncAt by remember { mutableLongStateOf(prefs.lastSyncAt) }

    // 通信は1つずつ。失敗はその文言をそのまま表示する
    fun run(block: suspend () -> Unit) {
        // A tap while a call is running is ignored. The buttons are also disabled through !busy.
        if (busy) return
        busy = true; message = null; error = null
        scope.launch {
            // An exception with a null message falls back to a generic text. busy is reset after
            // the block whether it succeeded or failed.
            runCatching { block() }.onFailure { error = it.message ?: "通信できませんでした" }
            busy = false
        }
    }

    // probe is cleared before the call so an old verify code vanishes while the new probe runs.
    // code is cleared so a code typed for another server is not reused.
    fun connect(h: String, p: Int) = run { probe = null; code = ""; probe = sync.probe(h, p) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("PCと同期") },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).imePadding()
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (paired) {
                Text("接続先", style = MaterialTheme.typography.labelLarge)
                Text(prefs.serverName, style = MaterialTheme.typography.titleLarge)
                Text("${prefs.host}:${prefs.port}")
                // A lastSyncAt of 0 means never synced. Any other value is epoch milliseconds,
                // formatted in the device's time zone.
                Text(
                    "最終同期：" + if (lastSyncAt == 0L) "まだ同期していません" else
                        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
                            .format(Instant.ofEpochMilli(lastSyncAt).atZone(ZoneId.systemDefault()))
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("自動同期")
                        Text("アプリの起動時に同期します", style = MaterialTheme.typography.bodySmall)
                    }
                    // Both prefs and the local flag are written. The local flag only drives the
                    // switch's position.
                    Switch(checked = autoSync, onCheckedChange = { prefs.autoSync = it; autoSync = it })
                }
                Button(
                    onClick = {
                        run {
                            val r = sync.sync()
                            message = r.message
                            // This is re-read from prefs after the call, so the last-sync line
                            // shows whatever value sync left there.
                            lastSyncAt = prefs.lastSyncAt
                            // onSynced runs only when entries or images came down, so the caller
                            // reloads only when local data may have changed.
                            if (r.received > 0 || r.imagesDown > 0) onSynced()
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("今すぐ同期") }
                // Unpair is local only: it goes through prefs and resets this screen's state
                // without launching a network call.
                OutlinedButton(
                    onClick = {
                        // 接続先のアドレスは残るので、同じPCとはすぐにペアリングし直せる
                        prefs.unpair()
                        paired = false; probe = null; code = ""; message = null; error = null
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("ペアリング解除") }
            } else {
                Text("PCで同期サーバーを開始してから、PCを探すか、PCのアドレスを入力してください。")
                OutlinedButton(
                    onClick = {
                        run {
                            found = null
                            // found is set to null first, so the old list stays hidden until
                            // discover returns. A null or empty result sets the not-found message.
                            found = sync.discover()
                            if (found.isNullOrEmpty()) message = "PCが見つかりませんでした"
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("PCを探す") }
                found?.forEach { s ->
                    ListItem(
                        headlineContent = { Text(s.name) },
                        supportingContent = { Text("${s.host}:${s.port}") },
                        modifier = Modifier.clickable(enabled = !busy) {
                            // Tapping a server copies its address into the fields, so they show
                            // what is being probed, and then connects.
                            host = s.host; port = s.port.toString(); connect(s.host, s.port)
                        },
                    )
                }
                OutlinedTextField(
                    value = host,
                    onValueChange = { host = it; probe = null },
                    label = { Text("PCのアドレス") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = port,
                    onValueChange = { port = it.filter(Char::isDigit); probe = null },
                    label = { Text("ポート") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = { connect(host.trim(), port.toInt()) },
                    enabled = !busy && host.isNotBlank() && port.toIntOrNull() != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("接続") }

                probe?.let { p ->
                    HorizontalDivider()
                    Text("確認コード", style = MaterialTheme.typography.labelLarge)
                    // The user compares this code with the one on the PC screen before entering
                    // the pairing code.
                    Text(p.verifyCode, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        "PCの画面に表示されている確認コードと同じか確かめてください。" +
                            "違う場合はペアリングしないでください。",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("ペアリングコード（PCに表示）") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(
                        onClick = {
                            run {
                                // pair receives the whole ProbeResult along with the code. If it
                                // throws, none of the lines after it run, so the probe and the
                                // typed code stay on screen for another try.
                                val name = sync.pair(p, code)
                                paired = true; probe = null; code = ""; found = null
                                lastSyncAt = prefs.lastSyncAt
                                message = "「$name」とペアリングしました"
                            }
                        },
                        enabled = !busy && code.isNotBlank(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("ペアリング") }
                }
            }

            // The spinner, message and error sit below both views, so results from either branch
            // appear in the same place.
            if (busy) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            message?.let { Text(it) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
