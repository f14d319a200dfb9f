package com.ralvavia.tsuzuri.sync

/** 見つかったsyncサーバー */
data class FoundServer(val name: String, val host: String, val port: Int)
