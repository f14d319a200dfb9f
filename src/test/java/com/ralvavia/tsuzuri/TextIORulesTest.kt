/*
 * Round-trips TextEntry lists through TextIO's Markdown and CSV writers and parsers, and checks
 * that a CSV without a date column is refused.
 */
package com.ralvavia.tsuzuri

import com.ralvavia.tsuzuri.export.TextEntry
import com.ralvavia.tsuzuri.export.TextIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** TextIO の規則: Markdown 本文のエスケープ、CSV の引用セル、日付列の無い CSV。 */
class TextIORulesTest {
    @Test fun markdownEscapesHeadingAndRuleLinesInBody() {
        val e = TextEntry("2024-05-01", "09:30", "題", "前\n## 2024-05-02 10:00 偽の見出し\n---\n後", "日常", "晴れ")
        val md = TextIO.toMarkdown(listOf(e))
        // Body lines that look like an entry heading or a rule get a leading backslash, and
        // parsing restores the original body.
        assertTrue(md, "\n\\## 2024-05-02 10:00 偽の見出し\n\\---\n" in md)
        assertEquals(listOf(e), TextIO.parseMarkdownFormat(md))
    }

    @Test fun csvQuotesCellsWithCommasQuotesAndNewlines() {
        val e = TextEntry("2024-05-01", "09:30", "a,b", "「\"引用\"」と, カンマ\n改行\r\nCRLF", "x\"y", "")
        val csv = TextIO.toCsv(listOf(e))
        // A cell with a comma is quoted, and an inner quote is doubled.
        assertTrue(csv, "\"a,b\"" in csv && "\"x\"\"y\"" in csv)
        // A CRLF inside a cell comes back as LF, so the expected body is normalised first.
        assertEquals(listOf(e.copy(body = e.body.replace("\r\n", "\n"))), TextIO.parseAny("a.csv", csv).first)
    }

    @Test fun csvWithoutDateColumnIsRefused() {
        val ex = assertThrows(IllegalArgumentException::class.java) { TextIO.parseAny("a.csv", "title,body\n題,本文\n") }
        assertTrue(ex.message!!.contains("日付"))
    }
}
