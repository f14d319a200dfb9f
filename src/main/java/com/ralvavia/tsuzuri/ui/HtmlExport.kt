/*
 * Exports the repository as HTML, using the style picked by its index.
 */
package com.ralvavia.tsuzuri.ui

import android.content.Context
import android.net.Uri
import com.ralvavia.tsuzuri.TsuzuriApp
import com.ralvavia.tsuzuri.export.Exporter
import com.ralvavia.tsuzuri.ui.theme.DiaryStyles

/** 選択中のスタイルで HTML 書き出し */
internal suspend fun htmlExport(context: Context, app: TsuzuriApp, styleIndex: Int, uri: Uri): String {
    // styleIndex must lie within DiaryStyles.all, or this lookup throws.
    val style = DiaryStyles.all[styleIndex]
    return Exporter.exportHtml(context, app.repo, style, uri)
}
