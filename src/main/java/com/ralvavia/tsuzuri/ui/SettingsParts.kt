/*
 * Supplies small pieces of the settings screen: a coloured section label, a tappable two-line row,
 * and fixed headline and supporting texts for the biometric, password and sync items.
 * PinSettingHeadline and PinSettingSupporting read the same hasPin state, so flipping it changes
 * both labels together. Both read .value inside their own body, so each of them recomposes when
 * the state changes.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 設定画面の見出し */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 4.dp),
    )
}

/** タップできる設定の1行（タイトルと説明） */
@Composable
fun SettingRow(title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row, not only the text, responds to a
    // tap.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(title)
        Text(subtitle, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun BiometricHeadline() {
    Text("生体認証")
}

@Composable
fun PinSettingHeadline(hasPin: MutableState<Boolean>) {
    Text(if (hasPin.value) "パスワードを解除" else "パスワードを設定")
}

@Composable
fun PinSettingSupporting(hasPin: MutableState<Boolean>) {
    Text(if (hasPin.value) "設定済み（日記を開くときに入力）" else "未設定")
}

@Composable
fun PinChangeHeadline() {
    Text("パスワードを変更")
}

@Composable
fun PinChangeSupporting() {
    Text("現在のパスワードで変更できます")
}

@Composable
fun SyncHeadline() {
    Text("パソコンと同期")
}
