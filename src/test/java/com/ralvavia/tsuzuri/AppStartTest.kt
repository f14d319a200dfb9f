/*
 * Boots MainActivity under Robolectric on a fixed 411×891dp xhdpi screen. It checks that the home
 * screen shows the app title, the new-entry label, the current month heading and the settings
 * button. It then prints every text and content description in the semantics tree and draws the
 * root view into a PNG. Native graphics mode is what makes the view draw real pixels into the
 * bitmap.
 */
package com.ralvavia.tsuzuri

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import java.time.YearMonth
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on a fresh install, with Robolectric as its host. README's start command runs this class:
 * it prints what the first screen shows and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStartTest {
    /**
     * The rule launches MainActivity before the test body runs.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeScreen() {
        rule.onNodeWithText("綴り").assertExists()
        // useUnmergedTree finds the text even when a parent node merges its children's semantics.
        rule.onNodeWithText("新しい日記", useUnmergedTree = true).assertExists()
        val ym = YearMonth.now()
        // The year-month text can occur in more than one node, so the test matches by substring
        // and checks only the first match instead of requiring a single node.
        rule.onAllNodesWithText("${ym.year}年${ym.monthValue}月", substring = true).onFirst().assertExists()
        rule.onNodeWithContentDescription("設定").assertExists()

        val root = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("--- first screen ---")
        // walk goes depth first and prints each node's texts and its bracketed content
        // description, skipping blank values.
        fun walk(n: SemanticsNode) {
            val texts = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
            val desc = n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
            listOfNotNull(texts, desc?.let { "[$it]" }).filter { it.isNotBlank() }.forEach { println(it) }
            n.children.forEach(::walk)
        }
        walk(root)
        // The semantics root's owner is cast to ViewRootForTest to reach the Android view to draw.
        val view = (root.root as ViewRootForTest).view.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screenshots").mkdirs()
        // PNG compression is lossless, so the quality value of 100 has no effect.
        File("target/screenshots/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshots/start.png")
    }
}
