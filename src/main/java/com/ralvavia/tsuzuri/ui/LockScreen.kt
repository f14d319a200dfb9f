/*
 * Draws a full-screen lock screen with a numeric keypad for a PIN of up to 8 digits and an
 * optional biometric unlock. The OK key passes the typed text to verify, and onUnlocked is called
 * only when verify returns true or the biometric prompt succeeds. Every fifth failed PIN attempt
 * disables the keypad and starts a 30-second countdown. All input, error, failure-count and
 * countdown values live in remembered Compose state, so they last only while this screen stays in
 * composition.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.ralvavia.tsuzuri.R
import com.ralvavia.tsuzuri.security.BiometricHelper
import com.ralvavia.tsuzuri.security.findFragmentActivity
import kotlinx.coroutines.delay

/**
 * ロック画面。verify がtrueでロック解除。
 * 生体認証が使えるなら自動プロンプト＋ボタンを出し、使えなければ非表示（PIN入力のみ）。
 */
@Composable
fun LockScreen(
    verify: (String) -> Boolean,
    biometricEnabled: Boolean,
    onUnlocked: () -> Unit,
) {
    val context = LocalContext.current
    // Both lookups are keyed on context, so they run again only when the context changes, not on
    // every recomposition.
    val activity = remember(context) { context.findFragmentActivity() }
    val bioAvailable = remember(context) { BiometricHelper.isAvailable(context) }
    // Biometrics are offered only if the caller enables them, the device supports them and a
    // FragmentActivity was found; if any is false, neither the auto prompt nor the button appears.
    val canBio = biometricEnabled && bioAvailable && activity != null
    var bioMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on canBio, so the automatic prompt runs once when the screen enters composition with
    // canBio true, and again only if canBio changes back to true.
    LaunchedEffect(canBio) {
        if (canBio) {
            delay(300)
            startBio(activity, onUnlocked) { bioMessage = it }
        }
    }

    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }
    // The count is cumulative within this composition and is never reset, so the lockout repeats
    // at failures 5, 10, 15 and so on.
    var fails by remember { mutableIntStateOf(0) }
    var waitSec by remember { mutableIntStateOf(0) }
    // Each decrement changes the key, which restarts this effect, so a value of 30 counts down by
    // one per second until it stops at 0.
    LaunchedEffect(waitSec) {
        if (waitSec > 0) { delay(1000); waitSec -= 1 }
    }
    val keys = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("\u232B", "0", "OK"),
    )
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = null,
                modifier = Modifier.size(120.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text("つづり日記", style = MaterialTheme.typography.headlineSmall)
            Text("パスワードを入力してください", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(20.dp))
            // One dot is shown per typed character, and a single space stands in when nothing has
            // been typed.
            Text(
                text = if (input.isEmpty()) " " else "\u25CF".repeat(input.length),
                fontSize = 26.sp,
                letterSpacing = 6.sp,
            )
            // Only one message is shown, in this order: the countdown, then a wrong PIN, then any
            // biometric message.
            val message = when {
                waitSec > 0 -> "${waitSec}秒後に再入力できます"
                error -> "パスワードが違います"
                // bioMessage is a delegated var, so Kotlin cannot smart-cast it after the null
                // check.
                bioMessage != null -> bioMessage!!
                else -> " "
            }
            Text(
                text = message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            // Digit keys add a character only while the input has fewer than 8 characters, and
            // each one clears the error. All keys are disabled while waitSec is above 0.
            Spacer(Modifier.height(16.dp))
            // テンキー
            keys.forEach { row ->
                Row { row.forEach { k ->
                    FilledTonalButton(
                        onClick = {
                            when (k) {
                                "\u232B" -> input = input.dropLast(1)
                                "OK" -> {
                                    // An empty input is still passed to verify, and if verify
                                    // rejects it, it counts as a failure.
                                    if (verify(input)) onUnlocked()
                                    else {
                                        error = true; input = ""
                                        // For example, the fifth wrong attempt makes fails equal
                                        // 5, and 5 % 5 == 0, so waitSec becomes 30.
                                        fails += 1
                                        // 5回失敗ごとに30秒 入力待ち時間 PINロック
                                        if (fails % 5 == 0) waitSec = 30
                                    }
                                }
                                else -> if (input.length < 8) { input += k; error = false }
                            }
                        },
                        modifier = Modifier.padding(8.dp).size(72.dp),
                        enabled = waitSec == 0,
                        shape = CircleShape,
                        contentPadding = PaddingValues(0.dp),
                    ) { Text(k) }
                } }
            }
            if (canBio) {
                Spacer(Modifier.height(12.dp))
                // Retries the biometric prompt on demand, using the same message and success
                // callbacks as the automatic prompt.
                OutlinedButton(onClick = { startBio(activity, onUnlocked) { bioMessage = it } }) {
                    Text("生体認証")
                }
            }
        }
    }
}

/**
 * Returns silently when there is no activity. Otherwise it clears any earlier message, then shows
 * the helper's error text or calls onUnlocked directly on success.
 */
private fun startBio(activity: FragmentActivity?, onUnlocked: () -> Unit, onMessage: (String?) -> Unit) {
    if (activity == null) return
    onMessage(null)
    BiometricHelper.authenticate(
        activity = activity,
        title = "つづり日記のロック解除",
        subtitle = "指紋または顔で認証してください",
        onSuccess = onUnlocked,
        onError = { onMessage(it) },
    )
}
