package com.ralvavia.tsuzuri.ui

import android.content.Context
import android.net.Uri
import com.ralvavia.tsuzuri.TsuzuriApp
import com.ralvavia.tsuzuri.export.Exporter

/** テキストの書き出し */
internal suspend fun textExport(context: Context, app: TsuzuriApp, uri: Uri): String =
    Exporter.exportText(context, app.repo, uri)
