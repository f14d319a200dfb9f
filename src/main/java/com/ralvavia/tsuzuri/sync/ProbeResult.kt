package com.ralvavia.tsuzuri.sync

/** プローブ結果：接続して証明書指紋だけ取った状態 */
data class ProbeResult(val host: String, val port: Int, val fingerprint: String) {
    /** 確認コード（人間が比較する4-4-4） */
    val verifyCode: String get() = verifyCodeOf(fingerprint)
}
