/*
 * Chooses the biometric row's explanation text from the PIN and availability state.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun BiometricSupporting(bioAvailable: Boolean, bioReason: String, hasPin: MutableState<Boolean>) {
    Text(
        when {
            !hasPin.value -> "先にパスワードを設定してください（生体認証が使えない時の予備になります）"
            !bioAvailable -> bioReason
            else -> "起動時に指紋・顔認証を表示します"
        }
    )
}
