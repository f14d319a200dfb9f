package com.ralvavia.tsuzuri.data

// 復元時のカテゴリ（uuid で参照を解決する）
data class RestoredCategory(val uuid: String, val name: String, val color: Int)
