/*
 * Drives MainActivity under Robolectric to test the entry editor (category, weather, picked
 * images, voice input) and the category management screen, then checks the results in the app's
 * repository and image directory. Each test acts through the Compose UI and reads `repo` with
 * runBlocking for its assertions. The wait helpers poll the semantics tree because the app loads
 * and saves off the main thread. pickImage answers the activity-result picker with a generated
 * PNG, and images() lists the stored files so tests can see which imported images were kept or
 * deleted.
 */
package com.ralvavia.tsuzuri

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ralvavia.tsuzuri.data.DiaryEntry
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** 記事の作成・編集（画像・音声入力）とカテゴリ管理を、起動画面からたどる。 */
@RunWith(RobolectricTestRunner::class)
// 幅を 320dp より広くすると、ダイアログ内の入力欄で Compose が idle にならない（Robolectric の既知の不具合）
@Config(qualifiers = "w320dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorCategoryTest {
    // 既定の Unconfined だと IO から戻ったコルーチンがワーカースレッドで画面を書き換えてしまう
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.test.StandardTestDispatcher())
    /**
     * These are getters so they read the application from the activity that the rule launched for
     * the current test.
     */
    private val app get() = rule.activity.application as TsuzuriApp
    private val repo get() = app.repo
    /**
     * This is captured once when the test object is built, and entries seeded with it are expected
     * on the date the editor uses as today.
     */
    private val today = LocalDate.now()

    /**
     * Polls for up to 5000 ms until at least one node has exactly this text. waitUntil throws on
     * timeout, which fails the test.
     */
    private fun waitText(t: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Succeeds once no node carries the text. Tests use it to see that a dialog has closed or a
     * row has been removed.
     */
    private fun waitGone(t: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty() }

    // 詳細画面（編集ボタンがある）に戻るまで待つ
    private fun waitDetail() =
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("編集").fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches the one editable node whose semantics text equals the label, so a field can be found
     * by its label even before anything is typed into it.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * Returns the file names currently in the repository's image directory. The !! fails the test
     * if the directory cannot be listed.
     */
    private fun images() = repo.imageDir.listFiles()!!.map { it.name }.toSet()

    // 「画像を追加」で開いたピッカーに、テストで作った PNG を返す
    private fun pickImage() {
        // Counts the remove buttons first so the final wait can see that one more image was added.
        // In the edit test the count goes from 1 to 2.
        val before = rule.onAllNodesWithContentDescription("画像を外す").fetchSemanticsNodes().size
        rule.onNodeWithText("画像を追加").performClick()
        val png = File(app.cacheDir, "pick.png")
        // Writes a real 40×30 PNG into the cache so the picker result points at a decodable file.
        png.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Robolectric records the launch made by the "画像を追加" button. Its intent is answered with
        // RESULT_OK and the file Uri as data, which is what the activity-result callback receives.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription("画像を外す").fetchSemanticsNodes().size > before }
    }

    /**
     * Creates one entry through the editor with a title, a body, a category added beforehand, a
     * weather and one image, then checks it on the detail screen and in storage.
     */
    @Test fun newEntryWithCategoryWeatherAndImageIsStoredAndShown() {
        val travel = runBlocking { repo.addCategory("旅行", 0xFF26A69A.toInt()) }
        rule.onNodeWithText("新しい日記", useUnmergedTree = true).performClick()
        waitText("未分類")
        rule.onNodeWithContentDescription("音声入力").assertDoesNotExist() // 認識サービスの無い端末
        field("タイトル").performTextInput("海へ行った")
        field("本文").performTextInput("波が高かった")
        // Tapping the current category label opens the choices, and "旅行" selects the category
        // added above.
        rule.onNodeWithText("未分類").performClick()
        rule.onNodeWithText("旅行").performClick()
        rule.onNodeWithText("晴れ").performClick()
        pickImage()
        rule.onNodeWithText("保存").performClick()

        waitDetail()
        rule.onNodeWithText("海へ行った").assertExists()
        rule.onNodeWithText("旅行").assertExists()
        // single() also requires that exactly one entry exists for today, so a duplicate save
        // fails here.
        val e = runBlocking { repo.entriesOnDate(today) }.single()
        assertEquals(listOf("海へ行った", "波が高かった", "晴れ"), listOf(e.title, e.body, e.weather))
        assertEquals(travel, e.categoryId)
        // The names recorded on the entry must be exactly the files in the image directory. The
        // picked PNG is copied in under that name, and nothing else is left over.
        assertEquals(e.images.toSet(), images())
    }

    /**
     * Runs two phases on one seeded entry: an edit that is cancelled, then an edit that is saved.
     */
    @Test fun editChangesEntryAndCancelLeavesItAsItWas() {
        // A one-byte file is enough because the test checks only file names afterwards.
        File(repo.imageDir, "old.jpg").writeBytes(byteArrayOf(1))
        val id = runBlocking {
            repo.save(DiaryEntry(date = today.toString(), time = "08:00", title = "元の題", body = "元の本文",
                categoryId = null, images = listOf("old.jpg")))
        }
        // 編集してキャンセル：取り込んだ画像は消え、記事は元のまま
        rule.onNodeWithContentDescription("次の月").performClick() // ホームを読み直す
        rule.onNodeWithContentDescription("前の月").performClick()
        waitText("元の題")
        rule.onNodeWithText("元の題").performClick()
        waitDetail()
        rule.onNodeWithContentDescription("編集").performClick()
        waitText("タイトル") // 読み込み済み
        field("タイトル").performTextReplacement("捨てる題")
        pickImage()
        // The directory now holds old.jpg plus the picture imported during this edit.
        assertEquals(2, images().size)
        rule.onNodeWithContentDescription("キャンセル").performClick()
        waitDetail()
        // Cancelling must delete the image imported during the edit, leaving only old.jpg.
        assertEquals(setOf("old.jpg"), images())
        assertEquals("元の題", runBlocking { repo.entry(id) }!!.title)

        // 編集して保存：題と時刻が変わり、外した画像のファイルも消える。空の題は「無題」
        rule.onNodeWithContentDescription("編集").performClick()
        waitText("タイトル") // 読み込み済み
        // A title of two spaces is saved as "無題", so the title is trimmed before the empty check.
        field("タイトル").performTextReplacement("  ")
        // "9:05" is stored as "09:05", with the hour padded to two digits.
        field("時刻").performTextReplacement("9:05")
        // Only one remove button exists because the entry holds only old.jpg. Saving after
        // removing it also deletes the file.
        rule.onNodeWithContentDescription("画像を外す").performClick()
        rule.onNodeWithText("保存").performClick()
        waitDetail()
        rule.onNodeWithText("無題").assertExists()
        val e = runBlocking { repo.entry(id) }!!
        assertEquals(listOf("無題", "09:05", "元の本文"), listOf(e.title, e.time, e.body))
        assertEquals(emptyList<String>(), e.images)
        assertEquals(emptySet<String>(), images())
    }

    private fun openCategories() {
        rule.onNodeWithContentDescription("設定").performClick()
        rule.onNodeWithText("カテゴリの管理").performClick()
        // "日常" is one of the categories the repository starts with, so its appearance means the
        // list has loaded.
        waitText("日常")
    }

    private fun categoryDialog(name: String) {
        field("名前").performTextReplacement(name)
        rule.onNodeWithText("保存").performClick()
        // waitForIdle lets the dialog either close or show its error before the caller checks.
        rule.waitForIdle()
    }

    /**
     * The starting categories, in order, are 日常, 趣味, 仕事 and 家族, as the final assertion shows with
     * 趣味 renamed.
     */
    @Test fun categoryNamesAreTrimmedCutAndDuplicatesRefused() {
        openCategories()
        rule.onNodeWithContentDescription("カテゴリを追加").performClick()
        waitText("名前")
        categoryDialog("日常")
        // Saving a name that already exists keeps the dialog open and shows this error.
        waitText("同じ名前のカテゴリがあります")
        // The 25-character name is accepted but stored cut to 20 characters, and the new category
        // is appended after the existing ones.
        categoryDialog("長".repeat(25))
        waitGone("カテゴリを追加") // 閉じた
        rule.onNodeWithText("趣味").performClick() // 名前の変更
        waitText("カテゴリを変更")
        categoryDialog("日常")
        waitText("同じ名前のカテゴリがあります")
        // The surrounding spaces are trimmed, so 趣味 becomes "読書" in the same position.
        categoryDialog(" 読書 ")
        waitGone("カテゴリを変更")
        val names = runBlocking { repo.categories() }.map { it.name }
        assertEquals(listOf("日常", "読書", "仕事", "家族", "長".repeat(20)), names)
    }

    /**
     * Seeds an entry in 仕事, deletes that category through its row and the confirmation, and
     * requires the entry to remain with no category.
     */
    @Test fun deletingCategoryLeavesItsEntriesUncategorized() {
        val cat = runBlocking { repo.categories() }.first { it.name == "仕事" }
        val id = runBlocking {
            repo.save(DiaryEntry(date = today.toString(), time = "10:00", title = "会議", body = "", categoryId = cat.id))
        }
        openCategories()
        rule.onNodeWithText("仕事").assertExists()
        // 3番目の行の削除ボタン（日常・趣味・仕事の順）
        rule.onAllNodesWithContentDescription("削除")[2].performClick()
        // This is the confirmation dialog's button. The row buttons carry "削除" only as a content
        // description, so onNodeWithText finds just this one.
        rule.onNodeWithText("削除").performClick()
        waitGone("仕事")
        // The !! fails if the entry was deleted along with its category. Its categoryId must also
        // be cleared.
        assertNull(runBlocking { repo.entry(id) }!!.categoryId)
    }

    /**
     * Makes speech recognition available, dictates into the body, and checks partial results,
     * spoken commands and error handling.
     */
    @Test fun voiceInputAppendsAppliedCommandsAndShowsErrors() {
        // Granting RECORD_AUDIO and registering a service for RecognitionService.SERVICE_INTERFACE
        // makes the voice button appear. Without them it is absent, as the first test expects.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "voice"; name = "voice.Service" } })
        rule.onNodeWithText("新しい日記", useUnmergedTree = true).performClick()
        waitText("本文")
        field("本文").performTextInput("今日は")
        rule.onNodeWithContentDescription("音声入力").performClick()
        // Runs the queued main-looper tasks so the recognizer exists before its shadow is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Builds a results bundle the way SpeechRecognizer delivers one: a list holding a single
        // candidate string.
        fun said(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }
        rec.triggerOnPartialResults(said("晴れ"))
        waitText("晴れ")
        // Final results are appended to "今日は". "晴れ句点" gives "晴れ。", "改行" gives a newline, and "散歩
        // まる" gives "散歩。", which produces the asserted text. The earlier partial "晴れ" is not added
        // twice.
        rec.triggerOnResults(said("晴れ句点"))
        rec.triggerOnResults(said("改行"))
        rec.triggerOnResults(said("散歩 まる"))
        rule.waitForIdle()
        field("本文").assert(hasText("今日は晴れ。\n散歩。"))
        // An audio error shows a toast and removes the listening indicator "聞き取り中…".
        rec.triggerOnError(SpeechRecognizer.ERROR_AUDIO)
        rule.waitForIdle()
        assertEquals("マイクを使用できませんでした", ShadowToast.getTextOfLatestToast())
        assertTrue(rule.onAllNodesWithText("聞き取り中…").fetchSemanticsNodes().isEmpty())
    }
}
