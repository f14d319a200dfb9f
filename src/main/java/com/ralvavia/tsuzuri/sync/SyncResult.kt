/*
 * Holds one sync run's counts and turns them into a short status message.
 */
package com.ralvavia.tsuzuri.sync

data class SyncResult(val sent: Int, val received: Int, val imagesUp: Int, val imagesDown: Int) {
    val message: String get() {
        if (sent + received + imagesUp + imagesDown == 0) return "同期しました（変更はありません）"
        // Uploads and downloads are shown as one combined count, so 2 up and 1 down shows as 3.
        val img = if (imagesUp + imagesDown > 0) "・画像 ${imagesUp + imagesDown} 枚" else ""
        return "同期しました（送信 $sent 件・受信 $received 件$img）"
    }
}
