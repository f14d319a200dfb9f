package com.ralvavia.tsuzuri.sync

/** 確認コード＝指紋先頭12hexを4-4-4 */
fun verifyCodeOf(fp: String): String {
    // For example, "ab12cd34ef56…" gives "AB12-CD34-EF56"; a shorter fingerprint is padded with
    // '0'.
    val s = fp.uppercase().take(12).padEnd(12, '0')
    return "${s.substring(0,4)}-${s.substring(4,8)}-${s.substring(8,12)}"
}
