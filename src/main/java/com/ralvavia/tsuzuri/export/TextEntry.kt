package com.ralvavia.tsuzuri.export

/** テキスト / Markdown / CSV で読み書きする 1 件分の記事。images は画像の枚数（画像そのものは含まない）。 */
data class TextEntry(
    val date: String,
    val time: String,
    val title: String = "",
    val body: String = "",
    val category: String = "",
    val weather: String = "",
    val images: Int = 0,
)
