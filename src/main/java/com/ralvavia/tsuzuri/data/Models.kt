/*
 * Constants shared by the data layer: a category sentinel, default categories and the allowed
 * image file name pattern.
 */
package com.ralvavia.tsuzuri.data

/**
 * search maps this to category_id IS NULL.
 */
const val UNCATEGORIZED = -1L

/** 既定カテゴリ（UUID, 表示名, ARGB カラー）。 */
val DEFAULT_CATEGORIES = listOf(
    Triple("00000000-0000-4000-8000-000000000001", "日常", 0xFF4A90D9.toInt()),
    Triple("00000000-0000-4000-8000-000000000002", "趣味", 0xFF7CB342.toInt()),
    Triple("00000000-0000-4000-8000-000000000003", "仕事", 0xFFF4A261.toInt()),
    Triple("00000000-0000-4000-8000-000000000004", "家族", 0xFFE76F51.toInt())
)

// インライン画像のファイル名バリデーション: 英数と . _ - のみ（1〜128文字）。
val IMAGE_NAME_REGEX = Regex("^[A-Za-z0-9_.\\-]{1,128}$")
