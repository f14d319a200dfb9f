/*
 * Computes an uppercase hex SHA-256 fingerprint of the server's leaf certificate and stores it in
 * seen. It then accepts the handshake only when that fingerprint matches expected, and sets
 * mismatch when it does not. Callers read seen and mismatch after a connection attempt fails.
 */
package com.ralvavia.tsuzuri.sync

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * 証明書ピンニング＆TOFU。
 * 1) 初回接続：証明書のSHA-256指紋を記録して拒否
 * 2) 以後：指紋が一致する証明書のみ許可（別の証明書が来たら即拒否）
 * expected == null（未ペアリング）の間は接続しない。
 */
internal class PinningTrustManager(private val expected: String?) : X509TrustManager {
    /**
     * Set before any rejection, so probe can still read the fingerprint even though a null
     * expected always throws.
     */
    @Volatile var seen: String? = null
    @Volatile var mismatch: Boolean = false

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("クライアント認証は使いません")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val cert = chain?.firstOrNull() ?: throw CertificateException("証明書がありません")
        // Hashes the DER encoding. Each of the 32 digest bytes becomes two uppercase hex digits,
        // giving 64 characters.
        val fp = cert.encoded.let { MessageDigest.getInstance("SHA-256").digest(it) }
            .joinToString("") { "%02X".format(it) }
        seen = fp
        if (expected == null) throw CertificateException("確認前のため接続しません")
        // The comparison ignores case, so a lowercase stored pin still matches.
        if (!fp.equals(expected, ignoreCase = true)) {
            mismatch = true
            throw CertificateException("証明書の指紋が一致しません")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
