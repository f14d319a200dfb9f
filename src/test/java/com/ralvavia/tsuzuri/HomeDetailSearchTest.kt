/*
 * Launches MainActivity for each test and walks the home calendar, the entry detail and the search
 * screen, with entries seeded straight into the repository. The home screen re-reads only when the
 * displayed month changes, so reloadHome pages forward and back after seeding. Data loads off the
 * main thread, so waitText and waitDesc poll the semantics tree before each check.
 */
package com.ralvavia.tsuzuri

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.IntentCompat
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.ui.jpLabel
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** ホーム・詳細・検索の各仕事を、アプリの起動画面からたどる。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeDetailSearchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val repo get() = (rule.activity.application as TsuzuriApp).repo
    private val today = LocalDate.now()

    /**
     * Returns the id from repo.save. Every seeded entry is at 09:30, which the detail test checks.
     */
    private fun seed(date: LocalDate, title: String, body: String = "本文", cat: Long? = null, weather: String = "") =
        runBlocking {
            repo.save(DiaryEntry(date = date.toString(), time = "09:30", title = title, body = body,
                categoryId = cat, weather = weather))
        }

    // 読み込みは IO スレッドなので、現れるまで待つ
    private fun waitText(t: String, sub: Boolean = false) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Polls until a node with this content description exists. The detail screen is recognised by
     * its "削除" button.
     */
    private fun waitDesc(d: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }

    // 月を行き来するとホームが読み直す（今月に戻ると今日が選ばれる）
    private fun reloadHome() {
        rule.onNodeWithContentDescription("次の月").performClick()
        rule.onNodeWithContentDescription("前の月").performClick()
    }

    /**
     * Covers switching between the day list and the month list, paging months, opening the detail
     * screen, and opening the editor on the selected day.
     */
    @Test fun homeCalendarListsDayOrMonthAndOpensDetailAndEditor() {
        waitText("この日の日記はまだありません")
        // Picks another day in the same month: the 1st, or the 2nd when today is the 1st.
        val other = if (today.dayOfMonth == 1) today.plusDays(1) else today.withDayOfMonth(1)
        seed(today, "今日の記事"); seed(other, "別の日の記事")
        reloadHome()
        waitText("今日の記事")
        rule.onNodeWithText("別の日の記事").assertDoesNotExist()
        // A day cell is the selectable node whose text is the day number. A day with entries also
        // carries the content description "日記あり".
        val otherCell = hasText("${other.dayOfMonth}") and isSelectable()
        rule.onNode(otherCell and hasContentDescription("日記あり")).assertExists()

        rule.onNode(otherCell).performClick()
        waitText("別の日の記事")
        rule.onNode(otherCell).assertIsSelected()
        rule.onNodeWithText("今日の記事").assertDoesNotExist()

        // The only toggleable node switches the list from the selected day to the whole month.
        rule.onNode(isToggleable()).performClick() // 月全体
        waitText("今日の記事")
        rule.onNodeWithText("別の日の記事").assertExists()

        val next = YearMonth.from(today).plusMonths(1)
        rule.onNodeWithContentDescription("次の月").performClick()
        // The header reads year, "年", month and "月", so next month's header is checked after
        // paging.
        rule.onNodeWithText("${next.year}年${next.monthValue}月").assertExists()
        waitText("この月の日記はまだありません")
        rule.onNodeWithContentDescription("前の月").performClick()

        waitText("今日の記事")
        rule.onNodeWithText("今日の記事").performClick()
        waitDesc("削除")
        rule.onNodeWithContentDescription("戻る").performClick()

        // 新しい日記は選んだ日で開く（FAB の文字は統合ツリーに出ない）
        waitText("月全体")
        // Selects the other day again so the editor should open with jpLabel(other) as its date.
        rule.onNode(otherCell).performClick()
        rule.onNodeWithText("新しい日記", useUnmergedTree = true).performClick()
        waitText("タイトル")
        rule.onNodeWithText(jpLabel(other)).assertExists()
        // The editor has replaced the home screen, so the month toggle label is gone.
        rule.onNodeWithText("月全体").assertDoesNotExist()
    }

    @Test fun detailShowsEntrySharesItAndDeletesAfterConfirm() {
        val body = "# 見出し\n**太字**の本文"
        // Category 1 is expected to show as "日常". The body holds Markdown, which the detail screen
        // renders.
        val id = seed(today, "詳細の記事", body = body, cat = 1, weather = "晴れ")
        reloadHome()
        waitText("詳細の記事")
        rule.onNodeWithText("詳細の記事").performClick()
        waitText("最終更新", sub = true)
        // The time and the weather share one line, separated by two spaces.
        rule.onNodeWithText("09:30  晴れ", substring = true).assertExists()
        rule.onNodeWithText("日常").assertExists()
        // The heading and bold markers are rendered, so only their plain text remains as nodes.
        rule.onNodeWithText("見出し").assertExists()
        rule.onNodeWithText("太字の本文").assertExists()

        rule.onNodeWithContentDescription("共有").performClick()
        // Sharing starts a chooser. The real send intent sits inside it under EXTRA_INTENT and
        // carries the title as subject and the raw Markdown body as text.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        val send = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("詳細の記事", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(body, send.getStringExtra(Intent.EXTRA_TEXT))

        rule.onNodeWithContentDescription("削除").performClick()
        waitText("この記事を削除しますか", sub = true)
        // The toolbar's "削除" is a content description, so this text match finds only the dialog's
        // confirm button.
        rule.onNodeWithText("削除").performClick()
        waitText("この日の日記はまだありません")
        rule.onNodeWithText("詳細の記事").assertDoesNotExist()
        assertNull(runBlocking { repo.entry(id) })
    }

    /**
     * Two entries mention "海": one in its title today, one in its body 40 days ago. The two
     * entries from today are in category 1.
     */
    @Test fun searchByKeywordDateAndCategoryCountsAndOpensDetail() {
        seed(today, "海の日記", body = "青い空", cat = 1)
        seed(today.minusDays(40), "山の日記", body = "海が見える")
        seed(today, "街の日記", body = "買い物", cat = 1)
        rule.onNodeWithContentDescription("検索").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("海")
        rule.onNodeWithText("検索").performClick()
        // The keyword matches both titles and bodies.
        waitText("2件見つかりました")

        rule.onNodeWithText("開始日").performClick()
        // Accepting the date picker's default sets the start date to today, which drops the entry
        // from 40 days ago.
        rule.onNodeWithText("OK").performClick() // 今日から
        rule.onNodeWithText("検索").performClick()
        waitText("1件見つかりました")
        rule.onNodeWithText("山の日記").assertDoesNotExist()

        rule.onNodeWithText("すべて").performClick()
        // "すべて" is the current category filter. Choosing 未分類 finds nothing, because the remaining
        // match is in category 1.
        rule.onNodeWithText("未分類").performClick()
        rule.onNodeWithText("検索").performClick()
        waitText("見つかりませんでした")

        rule.onNodeWithText("未分類").performClick()
        rule.onNodeWithText("日常").performClick()
        rule.onNodeWithText("検索").performClick()
        waitText("1件見つかりました")
        // Tapping a result opens its detail screen, recognised by the delete button.
        rule.onNodeWithText("海の日記").performClick()
        waitDesc("削除")
    }
}
