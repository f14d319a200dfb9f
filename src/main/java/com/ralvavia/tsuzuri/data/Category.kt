/*
 * Immutable value mirroring the id, name, color and uuid columns of a category row.
 */
package com.ralvavia.tsuzuri.data

data class Category(
    val id: Long,           // ローカルの行id（FKに使う、端末内のみ）
    val name: String,
    val color: Int,
    val uuid: String = ""   // 端末間で共有する識別子
)
