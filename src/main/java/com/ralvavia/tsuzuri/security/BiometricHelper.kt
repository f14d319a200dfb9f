package com.ralvavia.tsuzuri.security

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** 端末の生体認証（指紋・顔）。androidx.biometric の BiometricPrompt を使う。 */
object BiometricHelper {
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK

    private fun status(context: Context): Int =
        BiometricManager.from(context).canAuthenticate(AUTHENTICATORS)

    fun isAvailable(context: Context): Boolean = status(context) == BiometricManager.BIOMETRIC_SUCCESS

    /** 使えない理由（使えるときは空文字）。 */
    fun unavailableReason(context: Context): String = when (status(context)) {
        BiometricManager.BIOMETRIC_SUCCESS -> ""
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "この端末には生体認証のハードウェアがありません"
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "指紋・顔が登録されていません（端末の設定で登録してください）"
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "生体認証が現在使用できません"
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "セキュリティ更新が必要なため生体認証を使用できません"
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "この端末では生体認証に対応していません"
        else -> "生体認証を使用できません"
    }

    /**
     * 認証プロンプトを出す。成功で onSuccess、取り消しやエラーで onError（表示用の文言）。
     * 一度の不一致ではプロンプトが開いたままなので何も呼ばない。
     */
    fun authenticate(
        activity: FragmentActivity,
        title: String,
        subtitle: String? = null,
        onSuccess: () -> Unit,
        onError: (String) -> Unit = {},
    ) {
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                    onError(errString.toString())
            },
        )
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("キャンセル")
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        prompt.authenticate(info)
    }
}

/** ラップされた Context をたどって FragmentActivity を探す。無ければ null。 */
fun Context.findFragmentActivity(): FragmentActivity? {
    var c: Context? = this
    while (c is ContextWrapper) {
        if (c is FragmentActivity) return c
        c = c.baseContext
    }
    return null
}
