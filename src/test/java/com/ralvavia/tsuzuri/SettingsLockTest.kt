/*
 * Launches MainActivity with ActivityScenario in each test and drives the settings screen and the
 * lock screen, checking the effects through app.settings and app.pins. The helpers find nodes by
 * text together with a click action, so keypad keys and buttons are not confused with labels that
 * share their text. Tests that use the keypad opt into TALL per method.
 */
package com.ralvavia.tsuzuri

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

// 背の高い画面はテンキーが収まるように。ただし文字入力つきダイアログはこの指定で止まる（robolectric#8460）ので PIN の試験は既定の画面で。
private const val TALL = "w411dp-h891dp"

/** 設定（描画スタイル・パスワード・生体認証）とロック画面を MainActivity から通しで確かめる。 */
@RunWith(RobolectricTestRunner::class)
class SettingsLockTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<TsuzuriApp>()

    /**
     * waitForIdle lets the first frame compose before nodes are looked up. Callers close the
     * scenario with use.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }
    private fun text(t: String) = rule.onNodeWithText(t)
    /**
     * Requiring a click action selects the key or button rather than a title or label with the
     * same text.
     */
    private fun click(t: String) = rule.onNode(hasText(t) and hasClickAction()).performClick()
    /**
     * Lower settings rows may be off screen, so the list is scrolled to the row before it is
     * clicked.
     */
    private fun row(t: String) { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t)); click(t) }
    private fun openSettings() = rule.onNodeWithContentDescription("設定").performClick()
    /**
     * Each digit is a keypad key whose text is that digit, and "OK" submits the entry.
     */
    private fun type(pin: String) { pin.forEach { click(it.toString()) }; click("OK") }
    /**
     * Clears the field before typing, so repeated calls replace its value instead of appending.
     */
    private fun field(label: String, v: String) = text(label).run { performTextClearance(); performTextInput(v) }

    /**
     * Choosing "夜空" stores styleIndex 5. After a relaunch, the sixth selectable option must be
     * selected, so the setting persists.
     */
    @Config(qualifiers = TALL) @Test fun styleIsKeptAfterRestart() {
        launch().use { openSettings(); click("夜空") }
        assertEquals(5, app.settings.styleIndex)
        launch().use { openSettings(); rule.onAllNodes(isSelectable())[5].assertIsSelected() }
    }

    /**
     * One flow sets, changes and removes the password, checking each error message along the way.
     */
    @Test fun pinSetChangeRemove() {
        launch().use {
            openSettings()
            row("パスワード設定")
            field("新しいパスワード", "12"); click("設定")
            // "12" is refused for being shorter than four digits.
            text("4桁以上で入力してください").assertExists()
            field("新しいパスワード", "1234"); field("新しいパスワード（確認）", "1235"); click("設定")
            text("確認用と一致しません").assertExists()
            field("新しいパスワード（確認）", "1234"); click("設定")
            assertTrue(app.pins.verify("1234"))

            // Once a PIN exists, the row reads "パスワードを変更".
            row("パスワードを変更")
            field("現在のパスワード", "9999"); field("新しいパスワード", "5678")
            field("新しいパスワード（確認）", "5678"); click("設定")
            text("現在のパスワードが違います").assertExists()
            field("現在のパスワード", "1234"); click("設定")
            assertTrue(app.pins.verify("5678"))

            row("パスワード設定")
            // Removing needs the current password. "1234" is now wrong because it was changed to
            // "5678".
            field("現在のパスワード", "1234"); click("解除する")
            text("パスワードが違います").assertExists()
            field("現在のパスワード", "5678"); click("解除する")
            assertFalse(app.pins.hasPin)
            text("未設定").assertExists()
        }
    }

    /**
     * Locks on launch, refuses a wrong PIN, accepts the right one, then relocks after more than a
     * minute in the background while keeping the editor's text.
     */
    @Config(qualifiers = TALL) @Test fun lockOpensWithRightPinAndRelocksAfterAMinuteAwayKeepingTheDraft() {
        app.pins.setPin("2580")
        launch().use { sc ->
            text("パスワードを入力してください").assertExists()
            rule.onNodeWithContentDescription("設定").assertDoesNotExist()
            type("1111")
            text("パスワードが違います").assertExists()
            type("2580")
            rule.onNodeWithContentDescription("設定").assertExists()
            rule.onNodeWithText("新しい日記", useUnmergedTree = true).performClick(); text("タイトル").performTextInput("書きかけ")
            // Stopping the activity and moving the system clock 61 s ahead, just past one minute,
            // makes resuming show the lock again.
            sc.moveToState(Lifecycle.State.CREATED)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
            sc.moveToState(Lifecycle.State.RESUMED)
            rule.waitForIdle()
            text("パスワードを入力してください").assertExists()
            type("2580")
            text("書きかけ").assertExists()   // 解錠後も書きかけの日記に戻る
        }
    }

    /**
     * Five wrong PINs in a row disable the keypad for 30 seconds.
     */
    @Config(qualifiers = TALL) @Test fun fifthWrongPinDisablesKeysFor30Seconds() {
        app.pins.setPin("2580")
        launch().use {
            repeat(5) { type("1111") }
            text("30秒後に再入力できます").assertExists()
            rule.onNode(hasText("1") and hasClickAction()).assertIsNotEnabled()
            // Advancing the Compose main clock by 31 s is enough to enable the keys again.
            rule.mainClock.advanceTimeBy(31_000)
            rule.onNode(hasText("1") and hasClickAction()).assertIsEnabled()
        }
    }

    /**
     * Turning the switch on needs a successful biometric prompt. The next launch prompts on its
     * own, and turning the switch off takes effect at once.
     */
    @Config(qualifiers = TALL) @Test fun biometricSwitchOnThenLockPromptsAndUnlocks() {
        app.pins.setPin("2580")
        launch().use {
            type("2580"); openSettings()
            // The biometric switch is the only toggleable node on the settings screen.
            rule.onNode(isToggleable()).assertIsEnabled().performClick()
            rule.waitForIdle()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            rule.waitForIdle()
            assertTrue(app.pins.biometricEnabled)
            rule.onNode(isToggleable()).assertIsOn()
        }
        launch().use {
            rule.onNode(hasText("生体認証") and hasClickAction()).assertExists()
            // Advances 500 ms so the automatic prompt has been shown before it is answered.
            rule.mainClock.advanceTimeBy(500)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()   // 自動で出たプロンプト
            rule.waitForIdle()
            openSettings()
            rule.onNode(isToggleable()).performClick()   // オフはプロンプトなしですぐ
            assertFalse(app.pins.biometricEnabled)
        }
    }

    @Config(qualifiers = TALL) @Test fun biometricUnavailableShowsReasonAndDisablesSwitch() {
        // Makes the BiometricManager shadow report that biometrics are unavailable. Even with the
        // flag already on, the lock screen offers no biometric button and settings disable the
        // switch.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        app.pins.setPin("2580"); app.pins.setBiometricEnabled(true)
        launch().use {
            rule.onNode(hasText("生体認証") and hasClickAction()).assertDoesNotExist()
            type("2580"); openSettings()
            text("この端末には生体認証のハードウェアがありません").assertExists()
            rule.onNode(isToggleable()).assertIsNotEnabled()
        }
    }
}
