package com.ralvavia.tsuzuri.ui

import android.content.Context
import android.net.Uri
import com.ralvavia.tsuzuri.TsuzuriApp
import com.ralvavia.tsuzuri.export.Exporter

/** Markdown 書き出し */
internal suspend fun markdownExport(context: Context, app: TsuzuriApp, uri: Uri): String =
    Exporter.exportMarkdown(context, app.repo, uri)
