package com.ralvavia.tsuzuri.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/** 記事をテキストとして共有（件名＝タイトル、本文＝本文）。 */
@Composable
fun ShareButton(context: Context, title: String, body: String) {
    IconButton(onClick = {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        context.startActivity(Intent.createChooser(send, "共有"))
    }) {
        Icon(Icons.Default.Share, contentDescription = "共有")
    }
}

/** 本文の簡易表示：「# 」「## 」は見出し、「- 」は箇条書き、**…** は太字。 */
@Composable
fun MarkdownText(body: String) {
    val type = MaterialTheme.typography
    Column {
        body.lines().forEach { line ->
            when {
                line.startsWith("# ") -> Text(inline(line.drop(2)), style = type.titleLarge, fontWeight = FontWeight.Bold)
                line.startsWith("## ") -> Text(inline(line.drop(3)), style = type.titleMedium, fontWeight = FontWeight.Bold)
                line.startsWith("- ") -> Text(inline("・" + line.drop(2)), style = type.bodyLarge)
                else -> Text(inline(line), style = type.bodyLarge)
            }
        }
    }
}

// "**" で区切った奇数番目を太字にする。
private fun inline(s: String): AnnotatedString = buildAnnotatedString {
    s.split("**").forEachIndexed { i, part ->
        if (i % 2 == 1) withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) } else append(part)
    }
}
