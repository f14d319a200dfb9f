/*
 * Defines the app's fixed set of selectable colour themes as DiaryStyle values in one shared list,
 * so callers read themes from here instead of building their own.
 */
package com.ralvavia.tsuzuri.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Single shared holder; `all` is built once when the object is first used.
 */
object DiaryStyles {
    /**
     * Six entries, each passed positionally in DiaryStyle's constructor order, so the fifth Color
     * is surfaceVariant and the last Color is accent. Only 夜空 sets dark to true, with a light
     * primary and a dark onPrimary. Only 和紙 sets serif to true.
     */
    val all = listOf(
        DiaryStyle(
            "スタンダード", "すっきりとした青基調", false,
            Color(0xFF2F6FB2), Color.White, Color(0xFFF7F9FC), Color.White,
            Color(0xFFE6ECF4), Color(0xFF1B1F24), Color(0xFF5B6470),
            Color(0xFFF4A261), false,
        ),
        DiaryStyle(
            "桜", "やわらかな桜色", false,
            Color(0xFFC2185B), Color.White, Color(0xFFFFF5F7), Color.White,
            Color(0xFFFBE3EA), Color(0xFF2B1A1F), Color(0xFF7A5A63),
            Color(0xFFEC407A), false,
        ),
        DiaryStyle(
            "若葉", "さわやかな緑", false,
            Color(0xFF2E7D32), Color.White, Color(0xFFF4FAF2), Color.White,
            Color(0xFFE2F0DD), Color(0xFF1A241A), Color(0xFF55675A),
            Color(0xFF8BC34A), false,
        ),
        DiaryStyle(
            "和紙", "明朝体で落ち着いた和風", false,
            Color(0xFF8B4513), Color.White, Color(0xFFF6F0E4), Color(0xFFFBF7EE),
            Color(0xFFEDE3D0), Color(0xFF3B2F25), Color(0xFF6E5E4E),
            Color(0xFFB5651D), true,
        ),
        DiaryStyle(
            "オーシャン", "深い海の青緑", false,
            Color(0xFF00796B), Color.White, Color(0xFFF0F8F8), Color.White,
            Color(0xFFD8EEEC), Color(0xFF102322), Color(0xFF4F6B69),
            Color(0xFF26C6DA), false,
        ),
        DiaryStyle(
            "夜空", "目にやさしいダークテーマ", true,
            Color(0xFF9FB8FF), Color(0xFF0F1B3D), Color(0xFF12141C), Color(0xFF1C1F2A),
            Color(0xFF2A2E3C), Color(0xFFE4E6EE), Color(0xFFA7ABBA),
            Color(0xFFFFD166), false,
        ),
    )
}
