package com.ralvavia.tsuzuri.security

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * ロック用のパスワード（PIN）と生体認証の設定。
 * PIN そのものは保存せず、ランダムなソルトと PBKDF2 のハッシュだけを持つ。
 */
class PinManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("pin", Context.MODE_PRIVATE)

    val hasPin: Boolean
        get() = prefs.contains(KEY_HASH)

    val biometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIO, false)

    /** PIN が未設定なら常に false。 */
    fun verify(pin: String): Boolean {
        val salt = prefs.getString(KEY_SALT, null) ?: return false
        val hash = prefs.getString(KEY_HASH, null) ?: return false
        val dec = Base64.getDecoder()
        return MessageDigest.isEqual(hash(pin, dec.decode(salt)), dec.decode(hash))
    }

    /** 設定のたびにソルトも作り直す。 */
    fun setPin(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val enc = Base64.getEncoder()
        prefs.edit()
            .putString(KEY_SALT, enc.encodeToString(salt))
            .putString(KEY_HASH, enc.encodeToString(hash(pin, salt)))
            .apply()
    }

    /** PIN を消し、生体認証もオフにする。 */
    fun clear() {
        prefs.edit().remove(KEY_SALT).remove(KEY_HASH).putBoolean(KEY_BIO, false).apply()
    }

    fun setBiometricEnabled(on: Boolean) {
        prefs.edit().putBoolean(KEY_BIO, on).apply()
    }

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    private companion object {
        const val KEY_SALT = "salt"
        const val KEY_HASH = "hash"
        const val KEY_BIO = "biometric"
        const val ITERATIONS = 20_000
    }
}
