/*
 * Renders the biometric on/off switch and saves each change through app.pins. Turning it on needs
 * a successful biometric prompt first. Turning it off writes false at once, with no prompt.
 */
package com.ralvavia.tsuzuri.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.ralvavia.tsuzuri.TsuzuriApp
import com.ralvavia.tsuzuri.security.BiometricHelper

@Composable
fun BiometricSwitch(
    bioAvailable: Boolean,
    activity: FragmentActivity?,
    app: TsuzuriApp,
    context: Context,
    hasPin: MutableState<Boolean>,
    bioEnabled: MutableState<Boolean>
) {
    // All three must hold, so a stored true still shows as off while there is no PIN or biometrics
    // are unavailable.
    val checked = hasPin.value && bioAvailable && bioEnabled.value
    // A null activity disables the switch because the prompt needs one.
    val switchEnabled = hasPin.value && bioAvailable && activity != null
    Switch(checked = checked, enabled = switchEnabled, onCheckedChange = { on ->
        if (on) {
            if (activity != null) {
                // The preference and bioEnabled change only in onSuccess; on error a toast shows
                // the message and the switch stays off.
                BiometricHelper.authenticate(
                    activity,
                    title = "生体認証を有効にする",
                    subtitle = "確認のため認証してください",
                    onSuccess = {
                        app.pins.setBiometricEnabled(true)
                        bioEnabled.value = true
                        Toast.makeText(context, "生体認証を有効にしました", Toast.LENGTH_SHORT).show()
                    },
                    onError = { m -> Toast.makeText(context, m, Toast.LENGTH_SHORT).show() }
                )
            }
        } else {
            app.pins.setBiometricEnabled(false)
            bioEnabled.value = false
        }
    })
}
