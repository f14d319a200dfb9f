/*
 * Checks the repository's query rules on the TsuzuriApp that Robolectric supplies: keyword,
 * category and date filters in search, plus the month list, the day list and marked days. add
 * saves an entry with an empty body and a 09:00 time unless told otherwise, and find keeps only
 * titles, so each assertion compares an ordered list of titles.
 */
package com.ralvavia.tsuzuri

import androidx.test.core.app.ApplicationProvider
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.data.SearchQuery
import com.ralvavia.tsuzuri.data.UNCATEGORIZED
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 検索条件と、月・日の一覧／印の付く日の規則。 */
@RunWith(RobolectricTestRunner::class)
class DiaryQueryRulesTest {
    private val repo = ApplicationProvider.getApplicationContext<TsuzuriApp>().repo

    /**
     * add returns what save returns, and the second test passes that value to delete.
     */
    private fun add(date: String, title: String, body: String = "", cat: Long? = null, time: String = "09:00") =
        runBlocking { repo.save(DiaryEntry(date = date, time = time, title = title, body = body, categoryId = cat)) }

    private fun find(q: SearchQuery) = runBlocking { repo.search(q) }.map { it.title }

    @Test fun searchKeywordCategoryAndDateConditions() {
        add("2024-05-01", "朝の散歩", "公園で犬を見た", 1)
        add("2024-05-15", "犬の散歩", "雨")
        add("2024-06-01", "買い物", "犬用のおやつと100%ジュース", 2)
        val mid = LocalDate.parse("2024-05-15")
        // 語はすべて必要で、それぞれタイトルか本文にあればよい。新しい日付順。
        assertEquals(listOf("犬の散歩", "朝の散歩"), find(SearchQuery(keyword = " 散歩  犬 ")))
        // No entry contains both words, so the result is empty, which shows that the words are
        // combined with AND.
        assertEquals(emptyList<String>(), find(SearchQuery(keyword = "散歩 おやつ")))
        // Only 買い物 has a literal % in its body. If % acted as a wildcard, all three entries would
        // match.
        assertEquals(listOf("買い物"), find(SearchQuery(keyword = "%"))) // % は文字そのもの
        // A keyword made only of spaces applies no filter, so all three entries come back.
        assertEquals(3, find(SearchQuery(keyword = "  ")).size)
        // カテゴリ：null はすべて、-1 は未分類、ほかはその id
        assertEquals(listOf("犬の散歩"), find(SearchQuery(categoryId = UNCATEGORIZED)))
        assertEquals(listOf("朝の散歩"), find(SearchQuery(categoryId = 1)))
        // 日付の範囲は両端を含む
        assertEquals(listOf("買い物", "犬の散歩"), find(SearchQuery(from = mid)))
        assertEquals(listOf("犬の散歩", "朝の散歩"), find(SearchQuery(to = mid)))
        assertEquals(listOf("犬の散歩"), find(SearchQuery(keyword = "犬", from = mid, to = mid)))
    }

    @Test fun monthAndDayListsAndMarkedDaysSkipOtherMonthsAndDeleted() {
        val may = YearMonth.of(2024, 5)
        // b is saved before a but at a later time, so the expected order a, b shows that the lists
        // sort by time within a day, oldest first.
        add("2024-05-01", "b", time = "09:00")
        add("2024-05-01", "a", time = "07:00")
        val gone = add("2024-05-20", "c")
        add("2024-06-01", "d"); add("2024-04-30", "e")
        // The 04-30 and 06-01 entries fall outside May and are left out.
        assertEquals(listOf("a", "b", "c"), runBlocking { repo.entriesInMonth(may) }.map { it.title })
        assertEquals(listOf("a", "b"), runBlocking { repo.entriesOnDate(LocalDate.parse("2024-05-01")) }.map { it.title })
        // markedDays gives day-of-month numbers, the same form as HomeHeader's marked set.
        assertEquals(setOf(1, 20), runBlocking { repo.markedDays(may) })
        // Deleting the only 05-20 entry removes it from the month list and removes day 20 from the
        // marked days.
        runBlocking { repo.delete(gone) }
        assertEquals(listOf("a", "b"), runBlocking { repo.entriesInMonth(may) }.map { it.title })
        assertEquals(setOf(1), runBlocking { repo.markedDays(may) })
    }
}
