/*
 * Stores the pairing target, credentials, certificate pin and sync progress in a private
 * SharedPreferences file named "sync". Each value is read on every access and written
 * asynchronously with apply. SyncClient.pair fills these values, and sync reads them and advances
 * lastSeq and lastSyncAt.
 */
package com.ralvavia.tsuzuri.sync

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** 同期の接続・状態設定 */
class SyncPrefs(context: Context) {
    /**
     * Missing strings read as empty rather than null, so checks use isEmpty.
     */
    private val p: SharedPreferences =
        context.getSharedPreferences("sync", Context.MODE_PRIVATE)

    /** 初回読み出し時に生成して保存する */
    val deviceId: String
        get() = p.getString("device_id", null) ?: UUID.randomUUID().toString()
            .also { p.edit().putString("device_id", it).apply() }

    var host: String
        get() = p.getString("host", "") ?: ""
        set(v) { p.edit().putString("host", v).apply() }

    var port: Int
        get() = p.getInt("port", DEFAULT_PORT)
        set(v) { p.edit().putInt("port", v).apply() }

    var token: String
        get() = p.getString("token", "") ?: ""
        set(v) { p.edit().putString("token", v).apply() }

    var serverName: String
        get() = p.getString("server_name", "") ?: ""
        set(v) { p.edit().putString("server_name", v).apply() }

    var serverId: String
        get() = p.getString("server_id", "") ?: ""
        set(v) { p.edit().putString("server_id", v).apply() }

    /** 信頼する証明書の指紋（TOFU）。空＝未ペアリング */
    var pin: String
        get() = p.getString("pin", "") ?: ""        // 空＝未ペアリング
        set(v) { p.edit().putString("pin", v).apply() }

    var lastSeq: Long
        get() = p.getLong("last_seq", 0L)
        set(v) { p.edit().putLong("last_seq", v).apply() }

    var lastSyncAt: Long
        get() = p.getLong("last_sync_at", 0L)
        set(v) { p.edit().putLong("last_sync_at", v).apply() }

    var autoSync: Boolean
        get() = p.getBoolean("auto_sync", true)
        set(v) { p.edit().putBoolean("auto_sync", v).apply() }

    /**
     * All three must be set. unpair removes token and pin, so after it this is false even though
     * host remains.
     */
    val paired: Boolean get() = token.isNotEmpty() && host.isNotEmpty() && pin.isNotEmpty()

    /** ペアリング解除（端末IDと接続先は残す） */
    fun unpair() {
        // Removing last_seq makes the next sync after re-pairing start from sequence 0. Device id,
        // host, port and auto_sync are kept.
        p.edit().remove("token").remove("pin").remove("server_name")
         .remove("server_id").remove("last_seq").remove("last_sync_at").apply()
    }

    /**
     * Also the fallback port when a discovery reply gives none.
     */
    companion object { const val DEFAULT_PORT = 8765 }
}
