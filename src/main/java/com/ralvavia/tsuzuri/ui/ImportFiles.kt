/*
 * Imports each URI, gathering one message per file, then signals a data change and returns the
 * messages joined by newlines.
 */
package com.ralvavia.tsuzuri.ui

import android.content.Context
import android.net.Uri
import com.ralvavia.tsuzuri.TsuzuriApp
import com.ralvavia.tsuzuri.export.Exporter

/** ファイルを取り込む。取り込み後にデータ再読み込み */
internal suspend fun importFiles(
    context: Context,
    app: TsuzuriApp,
    uris: List<Uri>,
    onDataChanged: () -> Unit,
): String {
    val messages = mutableListOf<String>()
    for (u in uris) {
        // A failed import becomes an error message, so the later files still import.
        messages += runCatching { Exporter.importFile(context, app.repo, u) }
            .getOrElse { "取り込めませんでした：${it.message}" }
    }
    onDataChanged()
    return messages.joinToString("\n")
}
