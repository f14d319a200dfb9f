/*
 * Wraps Exporter's CSV export, zip backup and zip restore as suspend functions. Each passes in the
 * app's repository and returns the message string that Exporter produces.
 */
package com.ralvavia.tsuzuri.ui

import android.content.Context
import android.net.Uri
import com.ralvavia.tsuzuri.TsuzuriApp
import com.ralvavia.tsuzuri.export.Exporter

/** CSV 書き出し */
internal suspend fun writeCsv(context: Context, app: TsuzuriApp, uri: Uri): String =
    Exporter.exportCsv(context, app.repo, uri)

/** zip にバックアップ */
internal suspend fun backupTo(context: Context, app: TsuzuriApp, uri: Uri): String =
    Exporter.backup(context, app.repo, uri)

/** zip から復元。成功したら一覧を読み直させる（失敗時は例外のまま） */
internal suspend fun restoreFrom(context: Context, app: TsuzuriApp, uri: Uri, onDataChanged: () -> Unit): String {
    val message = Exporter.restore(context, app.repo, uri)
    onDataChanged()
    return message
}
