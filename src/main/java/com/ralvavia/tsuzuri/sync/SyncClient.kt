/*
 * Finds servers on the LAN by UDP broadcast and reads a server's certificate fingerprint through a
 * probe whose handshake is always refused. It then pairs with a code to get a bearer token and
 * runs incremental syncs over pinned HTTPS. pair stores host, port, pin, token and server identity
 * in SyncPrefs, and sync and request read them back as defaults, so pair must succeed before sync.
 * Every HTTP call goes through request, which builds its own trust manager per connection and
 * turns status and IO failures into SyncException messages.
 */
package com.ralvavia.tsuzuri.sync

import android.content.Context
import android.os.Build
import com.ralvavia.tsuzuri.data.DiaryRepository
import com.ralvavia.tsuzuri.data.IMAGE_NAME_REGEX
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.io.readBytes
import kotlin.io.writeBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 確認コード＝指紋先頭12hexを4-4-4 */
fun verifyCodeOf(fp: String): String {
    // A fingerprint starting "ab12cd34ef56" becomes "AB12-CD34-EF56". A shorter input is
    // right-padded with '0', so "ABC" gives "ABC0-0000-0000" and the substrings never go out of
    // range.
    val s = fp.uppercase().take(12).padEnd(12, '0')
    return "${s.substring(0,4)}-${s.substring(4,8)}-${s.substring(8,12)}"
}

/**
 * Android側の同期クライアント。PC(サーバー)と差分同期する。
 *   - LAN自動検出: UDPブロードキャスト ("TSUZURI_DISCOVER")
 *   - TLS: 証明書をピンニングして検証する。ホスト名検証は行わない
 *   - ペアリング: コード → Bearerトークン
 */
class SyncClient(private val context: Context, private val repo: DiaryRepository) {
    val prefs = SyncPrefs(context)
    /**
     * Serializes sync() calls on this instance, so two runs cannot upload the same dirty snapshot
     * or advance lastSeq at the same time.
     */
    private val mutex = Mutex()

    private val deviceName: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** UDPブロードキャストでLAN内のPCを探し、応答を集める。 */
    suspend fun discover(timeoutMs: Int = 1500): List<FoundServer> = withContext(Dispatchers.IO) {
        // Keyed by sender address, so a server that answers both probes is listed once, with its
        // latest reply.
        val found = mutableMapOf<String, FoundServer>()
        DatagramSocket().use { sock ->
            sock.broadcast = true
            // The short receive timeout lets the loop recheck the deadline about every 300 ms
            // instead of blocking past it.
            sock.soTimeout = 300
            val probeBytes = "TSUZURI_DISCOVER".toByteArray()
            // Two probes are sent. runCatching swallows any send failure, so listening still
            // happens even if both sends fail.
            repeat(2) {
                runCatching {
                    // System properties can override the target address and port; otherwise the
                    // limited broadcast address and DISCOVERY_PORT are used.
                    sock.send(DatagramPacket(probeBytes, probeBytes.size, InetAddress.getByName(System.getProperty("tsuzuri.discovery.host", "255.255.255.255")), Integer.getInteger("tsuzuri.discovery.port", DISCOVERY_PORT)))
                }
            }
            val deadline = System.currentTimeMillis() + timeoutMs
            // Replies larger than 1024 bytes are cut to the buffer size.
            val buf = ByteArray(1024)
            while (System.currentTimeMillis() < deadline) {
                val pkt = DatagramPacket(buf, buf.size)
                try {
                    sock.receive(pkt)
                    val obj = JSONObject(String(pkt.data, 0, pkt.length))
                    if (obj.optString("app") == "TsuzuriDiary") {
                        // Skips to the next receive when the sender has no hostAddress.
                        val host = pkt.address.hostAddress ?: continue
                        // A missing name falls back to the host address, and a missing port falls
                        // back to SyncPrefs.DEFAULT_PORT.
                        found[host] = FoundServer(
                            name = obj.optString("name", host),
                            host = host,
                            port = obj.optInt("port", SyncPrefs.DEFAULT_PORT)
                        )
                    }
                } catch (e: SocketTimeoutException) {
                    // 締め切りまで受信を続ける
                } catch (e: Exception) {
                    // パースに失敗した場合は他の応答を待つ
                }
            }
        }
        found.values.toList()
    }

    /** PCにHTTPS接続して証明書のフィンガープリントを取得する。 */
    suspend fun probe(host: String, port: Int): ProbeResult = withContext(Dispatchers.IO) {
        // A null pin makes the trust manager record the fingerprint and then reject, so no TLS
        // session completes and no request is sent.
        val trust = PinningTrustManager(null)
        try {
            val conn = (URL("https://${wrapHost(host)}:$port/api/info").openConnection() as HttpsURLConnection).apply {
                sslSocketFactory = socketFactory(trust)
                hostnameVerifier = HostnameVerifier { _, _ -> true }
                connectTimeout = 5000
                readTimeout = 10000
            }
            // Reading responseCode forces the connect and handshake. The resulting rejection
            // arrives as an IOException and is caught below.
            try { conn.responseCode } finally { conn.disconnect() }
        } catch (_: IOException) {
            // 接続に失敗しても、ハンドシェイクで証明書を取得できていれば十分
        }
        // seen stays null only when no certificate reached the trust manager, such as with an
        // unreachable host or a refused port.
        val fp = trust.seen ?: throw SyncException(
            "PC（$host）に接続できませんでした。\n" +
                "・PCで同期サーバーが開始されているか\n" +
                "・同じネットワークにつながっているか を確認してください"
        )
        ProbeResult(host, port, fp)
    }

    /**
     * Sends the trimmed code with this device's id and name, pinned to the probed fingerprint and
     * sent without a token.
     */
    suspend fun pair(probe: ProbeResult, code: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("code", code.trim())
            .put("deviceId", prefs.deviceId)
            .put("deviceName", deviceName)
        val res = request("POST", "https://${wrapHost(probe.host)}:${probe.port}/api/pair", body.toString().toByteArray(), authToken = null, pin = probe.fingerprint)
        val obj = JSONObject(String(res))
        val newServerId = obj.optString("serverId")
        // A different server id resets lastSeq to 0, so the next sync sends since=0. This
        // comparison runs before serverId is overwritten below.
        if (prefs.serverId != newServerId) prefs.lastSeq = 0L
        prefs.apply {
            host = probe.host
            port = probe.port
            pin = probe.fingerprint
            // token is required through getString, while serverName falls back to the host and
            // serverId to an empty string.
            token = obj.getString("token")
            serverName = obj.optString("serverName", probe.host)
            serverId = newServerId
        }
        prefs.serverName
    }

    /** ペアリング済みPCと差分同期を1回実行する。同時実行は排他制御。 */
    suspend fun sync(): SyncResult = mutex.withLock {
        withContext(Dispatchers.IO) {
            // paired requires token, host and pin to all be non-empty.
            if (!prefs.paired) throw SyncException("PCとペアリングしていません")
            val base = "https://${wrapHost(prefs.host)}:${prefs.port}"
            // dirtyChanges supplies the categories and entries to upload, plus the snapshot that
            // is later passed to clearDirty.
            val (cats, entries, sent) = repo.dirtyChanges()
            val body = JSONObject()
                .put("since", prefs.lastSeq)
                .put("categories", cats)
                .put("entries", entries)
            // request uses the stored token and pin as defaults here.
            val res = JSONObject(String(request("POST", "$base/api/sync", body.toString().toByteArray())))
            // Arrays missing from the response are treated as empty.
            val received = repo.applyRemote(res.optJSONArray("categories") ?: JSONArray(), res.optJSONArray("entries") ?: JSONArray())
            // Dirty flags are cleared only after the server accepted the upload and remote changes
            // were applied. If the request throws, local changes stay dirty and are sent again
            // next time. The sent map ties the clear to the snapshot taken above.
            repo.clearDirty(sent)

            var imagesUp = 0
            var imagesDown = 0
            // Each name the server asks for is uploaded only if it matches IMAGE_NAME_REGEX and
            // exists locally, so other names never reach the URL path.
            val needImages = res.optJSONArray("needImages") ?: JSONArray()
            for (i in 0 until needImages.length()) {
                val name = needImages.getString(i)
                val file = repo.imageFile(name)
                if (IMAGE_NAME_REGEX.matches(name) && file.exists()) {
                    // An upload failure throws and ends the sync after the dirty flags were
                    // cleared but before lastSeq advances.
                    request("PUT", "$base/api/images/$name", file.readBytes(), contentType = "image/jpeg")
                    imagesUp++
                }
            }
            for (name in repo.referencedImages()) {
                val file = repo.imageFile(name)
                // Downloads only referenced images that are missing locally and have well-formed
                // names.
                if (file.exists() || !IMAGE_NAME_REGEX.matches(name)) continue
                // Only a SyncException from the request is swallowed; a local write error still
                // fails the whole sync.
                try {
                    val bytes = request("GET", "$base/api/images/$name", null)
                    // Bytes are written to a .part file and then renamed into place, so an
                    // interrupted write leaves only the .part file.
                    val tmp = File(file.parentFile, "$name.part")
                    tmp.writeBytes(bytes)
                    tmp.renameTo(file)
                    imagesDown++
                } catch (_: SyncException) {
                    // 画像1枚の取得失敗は同期全体を失敗させない
                }
            }
            // lastSeq advances only after all image transfers finish. A response without seq keeps
            // the old value.
            prefs.lastSeq = res.optLong("seq", prefs.lastSeq)
            prefs.lastSyncAt = System.currentTimeMillis()
            // sent counts uploaded categories plus entries and excludes images.
            SyncResult(cats.length() + entries.length(), received, imagesUp, imagesDown)
        }
    }

    /**
     * Brackets IPv6 literals for use in a URL, so "fe80::1" becomes "[fe80::1]". Bracketed hosts,
     * IPv4 addresses and names are unchanged.
     */
    private fun wrapHost(h: String) = if (h.contains(':') && !h.startsWith("[")) "[$h]" else h

    private fun socketFactory(trust: X509TrustManager): SSLSocketFactory {
        val ctx = SSLContext.getInstance("TLS")
        // The given trust manager is the only one, so accepting a certificate depends solely on
        // its pin check.
        ctx.init(null, arrayOf<TrustManager>(trust), SecureRandom())
        return ctx.socketFactory
    }

    private fun request(
        method: String,
        url: String,
        body: ByteArray?,
        authToken: String? = prefs.token,
        pin: String? = prefs.pin,
        contentType: String? = "application/json; charset=utf-8"
    ): ByteArray {
        // A new trust manager per call keeps seen and mismatch from carrying over between
        // connections.
        val trust = PinningTrustManager(pin)
        val conn = try {
            (URL(url).openConnection() as HttpsURLConnection).apply {
                sslSocketFactory = socketFactory(trust)
                hostnameVerifier = HostnameVerifier { _, _ -> true }
                requestMethod = method
                connectTimeout = 5000
                readTimeout = 60000
                // The Authorization header is added only when a token is present; pair passes
                // null.
                if (!authToken.isNullOrEmpty()) setRequestProperty("Authorization", "Bearer $authToken")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", contentType)
                    // Declares the body length up front, so the body is streamed instead of
                    // buffered.
                    setFixedLengthStreamingMode(body.size)
                }
            }
        } catch (e: IOException) {
            // 接続準備の失敗は通常の接続失敗として扱う
            throw SyncException("PCに接続できませんでした")
        }
        return try {
            // Writing the body opens the connection, so a pin rejection can surface here as an
            // IOException as well as at responseCode.
            if (body != null) conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = runCatching {
                    // Any failure while reading or parsing the error body, including a null
                    // errorStream, leaves err empty.
                    val text = conn.errorStream.use { String(it!!.readBytes()) }
                    JSONObject(text).optString("error")
                }.getOrNull() ?: ""
                throw SyncException(
                    when (code) {
                        // For 401 the server text is ignored. For 403 and 429 it is preferred, and
                        // for other codes it is appended after the status.
                        401 -> "PCとのペアリングが解除されています。もう一度ペアリングしてください"
                        403 -> err.ifEmpty { "ペアリングコードが違います" }
                        429 -> err.ifEmpty { "しばらく待ってからもう一度お試しください" }
                        else -> "PCでエラーが発生しました（$code）$err"
                    }
                )
            }
            // A 204 response has no body, so an empty array is returned without reading.
            if (code == 204) ByteArray(0) else conn.inputStream.use { it!!.readBytes() }
        } catch (e: SyncException) {
            throw e
        } catch (e: IOException) {
            // mismatch is true only when a certificate arrived and differed from the pin, which
            // separates a changed certificate from ordinary network failures.
            if (!trust.mismatch) {
                // 通常の接続失敗
                val peer = prefs.serverName.ifEmpty { URL(url).host }
                throw SyncException(
                    "PC（$peer）に接続できませんでした。\n" +
                        "・PCで「つづり日記」の同期サーバーが開始されているか\n" +
                        "・同じネットワークにつながっているか を確認してください"
                )
            }
            // 証明書のピン不一致
            throw SyncException(
                "接続先の暗号化証明書が、ペアリングしたPCと一致しません。\n" +
                    "別の機器がPCになりすましている可能性があるため、通信を中止しました。\n" +
                    "PCを入れ替えた・再インストールした場合は、ペアリングをやり直してください。"
            )
        } finally {
            // Runs on every path, including errors.
            conn.disconnect()
        }
    }

    companion object {
        /**
         * Discovery uses a UDP port separate from the default HTTPS port 8765.
         */
        const val DISCOVERY_PORT = 8766
    }
}
