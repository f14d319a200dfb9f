package com.ralvavia.tsuzuri.ui.theme

import androidx.compose.ui.graphics.Color

/** テーマ（アプリ全体の色味） */
data class DiaryStyle(
    val name: String,
    val description: String,
    val dark: Boolean,
    val primary: Color,
    val onPrimary: Color,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val text: Color,
    val subText: Color,
    val accent: Color,
    /** 明朝体などセリフ体で表示するか（和風テーマ用） */
    val serif: Boolean,
)
