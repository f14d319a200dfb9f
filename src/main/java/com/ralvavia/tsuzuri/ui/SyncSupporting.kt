/*
 * Shows the paired server name when sp.paired is true, and otherwise text describing encrypted
 * sync.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralvavia.tsuzuri.sync.SyncPrefs

@Composable
fun SyncSupporting(sp: SyncPrefs) {
    Text(
        if (sp.paired) "接続先：${sp.serverName}（🔒 暗号化通信で双方向に同期）"
        else "パソコン版つづり日記と、暗号化通信で日記を同期します（公共Wi-Fi可）"
    )
}
