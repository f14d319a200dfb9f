package com.ralvavia.tsuzuri.data

import java.time.LocalDate

/**
 * 検索クエリ（キーワード、カテゴリ、日付範囲）。
 */
data class SearchQuery(
    val keyword: String = "",
    val categoryId: Long? = null,
    val from: LocalDate? = null,
    val to: LocalDate? = null,
)
