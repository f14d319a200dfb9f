/*
 * Launches the main activity with an ACTION_SEND text/plain intent carrying a subject and a body,
 * then checks in the Compose tree that the editor opened with both fields already filled.
 */
package com.ralvavia.tsuzuri

import android.content.Intent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 共有で届いたテキスト（件名つき）はエディタを開いて入れておく。ファイルの共有は ExportImportTest。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShareIntoAppTest {
    /**
     * The rule is empty because ActivityScenario starts the activity with the custom intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TsuzuriApp>()

    @Test fun sharedTextOpensEditorPrefilled() {
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java)
            .setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "共有の件名").putExtra(Intent.EXTRA_TEXT, "共有された本文"))
        rule.waitForIdle()
        // The editable field is found by its label text, then asserted to also hold the shared
        // subject.
        rule.onNode(hasSetTextAction() and hasText("タイトル")).assert(hasText("共有の件名"))
        rule.onNode(hasSetTextAction() and hasText("本文")).assert(hasText("共有された本文"))
    }
}
