package com.ralvavia.tsuzuri.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 新規カテゴリ色パレット（AARRGGBB）。 */
private val IMPORT_PALETTE = listOf(0xFF4A90D9L, 0xFF7CB342L, 0xFFF4A261L, 0xFFE76F51L,
    0xFF9C6ADEL, 0xFFEC407AL, 0xFF26A69AL, 0xFF8D6E63L).map { it.toInt() }

/** 処理を IO ディスパッチャで実行する。 */
private suspend fun <T> io(block: () -> T): T =
    withContext(Dispatchers.IO) { block() }
