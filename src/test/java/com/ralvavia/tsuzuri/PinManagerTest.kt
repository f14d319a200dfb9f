/*
 * Checks PinManager against Robolectric's shared preferences: no PIN at first, whole-value
 * matching, the raw PIN never stored in the "pin" prefs, and clear() resetting both the PIN and
 * the biometric flag.
 */
package com.ralvavia.tsuzuri

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralvavia.tsuzuri.security.PinManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinManagerTest {
    @Test fun storesSaltedHashAndClearsWithBiometricFlag() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val pins = PinManager(ctx)
        assertFalse(pins.hasPin); assertFalse(pins.verify(""))
        pins.setPin("135790"); pins.setBiometricEnabled(true)
        assertTrue(pins.verify("135790"))
        // A prefix and a longer string both fail, so verify compares the whole value.
        assertFalse(pins.verify("13579")); assertFalse(pins.verify("1357900"))
        // Joins every value in the "pin" prefs. The raw digits must not appear anywhere among
        // them.
        val stored = ctx.getSharedPreferences("pin", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse("135790" in stored)
        pins.clear()
        assertFalse(pins.hasPin); assertFalse(pins.biometricEnabled); assertFalse(pins.verify("135790"))
    }
}
