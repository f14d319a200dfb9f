/*
 * Turns diary entries into three export layouts: a block-style plain text, a CSV and a Markdown
 * document. It also parses those layouts back into entries, along with arbitrary CSV/TSV and free
 * text. Writers and readers share the separators, header shapes and the image-count line, so a
 * change to an export layout needs the same change in its parser. Import first turns bytes into a
 * string with decodeBytes; parseAny then normalizes line endings and chooses a parser by file
 * extension and content. Image counts are written only as a marker line and are dropped again on
 * import.
 */
package com.ralvavia.tsuzuri.export

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * テキスト / CSV のエクスポートとインポート。画像はエクスポートしない。
 */
object TextIO {

    /**
     * Indexed by DayOfWeek.value - 1, so it must start with Monday (value 1) and hold seven
     * characters.
     */
    private val WEEK = "月火水木金土日"

    /**
     * Expects ISO yyyy-MM-dd, otherwise LocalDate.parse throws. Month and day are not zero-padded
     * (month 3 gives "3月"). parseAny's text-format check depends on the label starting with the
     * four-digit year and 年.
     */
    fun jpLabel(iso: String): String {
        val d = LocalDate.parse(iso)
        return d.year.toString() + "年" + d.monthValue + "月" + d.dayOfMonth + "日(" + WEEK[d.dayOfWeek.value - 1] + ")"
    }

    // ---------------- 共通 ----------------

    private val DATE_RE = Regex("(\\d{4})[-/年](\\d{1,2})[-/月](\\d{1,2})")
    private val TIME_RE = Regex("(\\d{1,2}):(\\d{2})")
    /**
     * Written by toText and matched by BLOCK_SEP_RE, so both must keep the length 30.
     */
    private val SEP_BLOCK = "=".repeat(30)
    private val SEP_BODY = "-".repeat(30)

    /**
     * Takes the first year-month-day anywhere in the string, with "-", "/" or 年/月 as separators
     * (kinds may be mixed), and returns ISO yyyy-MM-dd. Impossible values such as month 13 make
     * LocalDate.of throw, which runCatching turns into null.
     */
    fun parseDate(s: String?): String? {
        if (s == null) return null
        val m = DATE_RE.find(s) ?: return null
        return runCatching {
            LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()).toString()
        }.getOrNull()
    }

    /**
     * Zero-pads the first H:MM found, so "7:05" becomes "07:05". An hour of 24 or more, or a
     * minute of 60 or more, yields null.
     */
    fun parseTime(s: String?): String? {
        if (s == null) return null
        val m = TIME_RE.find(s) ?: return null
        val h = m.groupValues[1].toInt()
        val mi = m.groupValues[2].toInt()
        if (h < 24 && mi < 60) return "%02d:%02d".format(h, mi)
        return null
    }

    // ---------------- テキスト（既読向け） ----------------

    fun toText(entries: List<TextEntry>): String {
        // Each entry becomes a block of separator, header, optional category, ■ title, body
        // separator, body, optional image marker and a blank line. trimEnd drops the trailing
        // space left when weather is empty.
        val out = mutableListOf<String>()
        for (e in entries) {
            out.add(SEP_BLOCK)
            out.add("${jpLabel(e.date)} ${e.time} ${e.weather}".trimEnd())
            if (e.category.isNotEmpty()) out.add("カテゴリー：" + e.category)
            out.add("■" + e.title)
            out.add(SEP_BODY)
            out.add(e.body.trimEnd(' ', '\t', '\r', '\n'))
            if (e.images > 0) out.add("[画像 " + e.images + " 枚]")
            out.add("")
        }
        return out.joinToString("\n") + if (out.isNotEmpty()) "\n" else ""
    }

    // ---------------- CSV ----------------

    private val CSV_HEADER = listOf("日付", "時刻", "タイトル", "本文", "カテゴリー", "天気")
    /**
     * Quotes only fields holding a comma, quote, CR or LF, doubling inner quotes: a"b becomes
     * "a""b". readCsv undoes this.
     */
    private fun csvField(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

    /** 本文は常に 1 セルで改行も含める。CRLF 区切り（CSV 標準）。 */
    fun toCsv(entries: List<TextEntry>): String {
        // Starts with a U+FEFF byte-order mark, which decodeBytes and norm strip on import.
        val sb = StringBuilder("\uFEFF")
        sb.append(CSV_HEADER.joinToString(",") { csvField(it) }).append("\r\n")
        for (e in entries) {
            // CRLF in the body becomes LF, so breaks inside the quoted cell differ from the CRLF
            // row ends. Column order follows CSV_HEADER, whose names all appear in ALIASES so
            // parseCsv maps them back.
            val row = listOf(e.date, e.time, e.title, e.body.replace("\r\n", "\n"), e.category, e.weather)
            sb.append(row.joinToString(",") { csvField(it) }).append("\r\n")
        }
        return sb.toString()
    }

    /** 衝突しうる行頭（## 見出し / 水平線 ---）をエントリ間セパレータと曖昧化させないようエスケープ。 */
    private fun mdEscape(body: String): String = body.trimEnd(' ', '\t', '\r', '\n').split("\n").joinToString("\n") { ln ->
        if (ln.startsWith("## ") || ln.trim() == "---") "\\$ln" else ln
    }

    /**
     * The "## date time title" heading is what MD_HEAD_RE reads back. The "- 天気:" and "- カテゴリー:"
     * lines are what flush treats as metadata.
     */
    fun toMarkdown(entries: List<TextEntry>): String {
        // This title line precedes any entry heading, so parseMarkdownFormat ignores it.
        val out = mutableListOf("# つづり日記", "")
        for (e in entries) {
            out.add("## ${e.date} ${e.time} ${e.title}".trimEnd())
            out.add("")
            val meta = mutableListOf<String>()
            if (e.weather.isNotEmpty()) meta.add("- 天気: " + e.weather)
            if (e.category.isNotEmpty()) meta.add("- カテゴリー: " + e.category)
            if (meta.isNotEmpty()) { out.addAll(meta); out.add("") }
            if (e.body.isNotBlank()) { out.add(mdEscape(e.body)); out.add("") }
            if (e.images > 0) { out.add("[画像 " + e.images + " 枚]"); out.add("") }
            out.add("---"); out.add("")
        }
        return out.joinToString("\n")
    }

    // ---------------- 取込 ----------------

    /** UTF-8 / Shift_JIS / 暫定 UTF-8 を判別。 */
    fun decodeBytes(b: ByteArray): String {
        // REPORT makes a decoder throw on invalid bytes instead of substituting, so UTF-8 wins
        // only if the whole input is valid; otherwise windows-31j is tried.
        for (name in listOf("UTF-8", "windows-31j")) {
            try {
                val dec = Charset.forName(name).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                return dec.decode(ByteBuffer.wrap(b)).toString().removePrefix("\uFEFF")
            } catch (e: CharacterCodingException) {
            } catch (e: Exception) {
            }
        }
        // Reached only when both strict decodes fail. Bad bytes are replaced and a BOM is kept,
        // which norm removes later.
        return String(b, Charsets.UTF_8)
    }

    /**
     * CRLF must be replaced before lone CR, or each CRLF would become two line breaks.
     */
    private fun norm(s: String) = s.replace("\r\n", "\n").replace("\r", "\n").removePrefix("\uFEFF")

    private fun MutableList<String>.trimBlankEnd() { while (isNotEmpty() && last().isBlank()) removeAt(lastIndex) }
    private fun MutableList<String>.trimBlankStart() { while (isNotEmpty() && first().isBlank()) removeAt(0) }

    /**
     * Multiline mode makes only a line of exactly thirty "=" split blocks. Each block then starts
     * with the leftover newline, which trimBlankStart removes.
     */
    private val BLOCK_SEP_RE = Regex("(?m)^={30}$")

    fun parseTextFormat(text: String): List<TextEntry> {
        val res = mutableListOf<TextEntry>()
        for (blk in BLOCK_SEP_RE.split(norm(text))) {
            val lines = blk.split("\n").toMutableList()
            lines.trimBlankStart()
            if (lines.isEmpty()) continue
            // Text before the first separator forms its own block and is dropped here, like any
            // block whose first line has no date.
            val d = parseDate(lines[0]) ?: continue
            // Weather is whatever follows the time on the header line, so jpLabel's weekday, which
            // comes before the time, is excluded. With no time, weather is empty and time is
            // "00:00".
            val tm = TIME_RE.find(lines[0])
            var e = TextEntry(date = d, time = parseTime(lines[0]) ?: "00:00",
                weather = (if (tm != null) lines[0].substring(tm.range.last + 1).trim() else ""))
            var i = 1
            // Category, title and body separator are each optional but recognized only in this
            // order; any other line starts the body.
            if (i < lines.size && lines[i].startsWith("カテゴリー：")) { e = e.copy(category = lines[i].removePrefix("カテゴリー：").trim()); i++ }
            if (i < lines.size && lines[i].startsWith("■")) { e = e.copy(title = lines[i].substring(1).trim()); i++ }
            if (i < lines.size && lines[i] == SEP_BODY) i++
            val body = lines.subList(i, lines.size).toMutableList()
            body.trimBlankEnd()
            // Only a final line that wholly matches the image marker is removed, after trailing
            // blanks are trimmed.
            if (body.isNotEmpty() && IMG_LINE_RE.matches(body.last())) body.removeAt(body.lastIndex)
            res.add(e.copy(body = body.joinToString("\n")))
        }
        return res
    }
    private val IMG_LINE_RE = Regex("\\[画像 ?\\d+ ?枚]")
    /**
     * The date must be zero-padded ISO. Time and title are optional; a missing group yields an
     * empty string.
     */
    private val MD_HEAD_RE = Regex("## +(\\d{4}-\\d{2}-\\d{2})(?: +(\\d{1,2}:\\d{2}))?(?: +(.*))?")

    fun parseMarkdownFormat(text: String): List<TextEntry> {
        val res = mutableListOf<TextEntry>()
        var cur: TextEntry? = null
        var buf = mutableListOf<String>()

        // Does nothing before the first heading. Leading "- key: value" lines are consumed, and
        // keys other than the weather and category names are dropped.
        fun flush() {
            val e0 = cur ?: return
            var e = e0
            val lines = buf.toMutableList()
            lines.trimBlankStart()
            while (lines.isNotEmpty() && lines[0].startsWith("- ") && ": " in lines[0]) {
                val (k, v) = lines.removeAt(0).substring(2).split(": ", limit = 2)
                when (k.trim()) {
                    "天気" -> e = e.copy(weather = v.trim())
                    "カテゴリー", "カテゴリ", "category", "tags" -> e = e.copy(category = v.trim())
                }
            }
            lines.trimBlankEnd()
            // Strips toMarkdown's closing "---" and then the image marker before undoing mdEscape;
            // only the first backslash of an escaped line is removed.
            if (lines.isNotEmpty() && lines.last().trim() == "---") lines.removeAt(lines.lastIndex)
            lines.trimBlankEnd()
            if (lines.isNotEmpty() && IMG_LINE_RE.matches(lines.last())) { lines.removeAt(lines.lastIndex); lines.trimBlankEnd() }
            lines.trimBlankStart()
            val body = lines.map { if (it.startsWith("\\## ") || it.trim() == "\\---") it.replaceFirst("\\", "") else it }
            res.add(e.copy(body = body.joinToString("\n")))
        }

        // Lines before the first heading have no current entry and are ignored.
        for (ln in norm(text).split("\n")) {
            val m = MD_HEAD_RE.matchEntire(ln)
            if (m != null) {
                flush()
                val t = m.groupValues[2]
                // A time like "25:00" matches the heading but falls back to "00:00" instead of
                // dropping the entry.
                val time = if (t.isEmpty()) "00:00" else (parseTime(t) ?: "00:00")
                cur = TextEntry(m.groupValues[1], time, m.groupValues[3].trim())
                buf = mutableListOf()
            } else if (cur != null) {
                buf.add(ln)
            }
        }
        flush()
        return res
    }

    /** 簡易 RFC4180 CSV パーサ（引用・セル内改行・""エスケープ対応）。delim: , または TAB。 */
    fun readCsv(text: String, delim: Char): List<List<String>> {
        // q is true inside a quoted field, where delimiters and newlines are literal and a doubled
        // quote yields one quote. A quote outside quotes opens quoting even mid-field. CR is not
        // special, so input should already be normalized. Example: a,"x""y" then a newline gives
        // one row with cells a and x"y.
        val rows = mutableListOf<MutableList<String>>()
        var row = mutableListOf<String>()
        val f = StringBuilder()
        var q = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (q) {
                if (c == '"') {
                    if (i + 1 < text.length && text[i + 1] == '"') { f.append('"'); i++ } else q = false
                } else f.append(c)
            } else {
                when (c) {
                    '"' -> q = true
                    delim -> { row.add(f.toString()); f.clear() }
                    '\n' -> { row.add(f.toString()); f.clear(); rows.add(row); row = mutableListOf() }
                    else -> f.append(c)
                }
            }
            i++
        }
        // Emits a final row that has no trailing newline. After a trailing newline both are empty,
        // so no empty row is added.
        if (f.isNotEmpty() || row.isNotEmpty()) { row.add(f.toString()); rows.add(row) }
        return rows
    }

    /**
     * Headers are trimmed and compared case-insensitively. For each field, the leftmost matching
     * column wins.
     */
    private val ALIASES = linkedMapOf(
        "date" to setOf("日付", "日時", "年月日", "date", "day", "datetime", "created"),
        "time" to setOf("時刻", "時間", "time"),
        "title" to setOf("タイトル", "件名", "見出し", "title", "subject", "heading"),
        "body" to setOf("本文", "body", "text", "内容", "content", "note", "memo", "記事", "entry"),
        "category" to setOf("カテゴリー", "カテゴリ", "分類", "タグ", "category", "tag", "tags"),
        "weather" to setOf("天気", "weather"),
    )

    fun parseCsv(text: String): List<TextEntry> {
        val t = norm(text)
        val first = t.substringBefore('\n')
        // A tab is used only if the first line has more tabs than commas; a tie, including zero of
        // each, means comma.
        val delim = if (first.count { it == '\t' } > first.count { it == ',' }) '\t' else ','
        val rows = readCsv(t, delim)
        if (rows.isEmpty()) return emptyList()
        val idx = mutableMapOf<String, Int>()
        rows[0].forEachIndexed { i, h ->
            val key = h.trim().lowercase()
            for ((field, names) in ALIASES) {
                if (field !in idx && names.any { it.lowercase() == key }) idx[field] = i
            }
        }
        // Missing required columns throw IllegalArgumentException, which parseAny lets propagate.
        if ("date" !in idx) throw IllegalArgumentException("CSVに「日付」（date）の列が見つかりません。1行目に列名が必要です。")
        if ("title" !in idx && "body" !in idx) throw IllegalArgumentException("CSVに「タイトル」または「本文」の列が見つかりません。")

        val res = mutableListOf<TextEntry>()
        for (row in rows.drop(1)) {
            // Blank rows and rows without a valid date are skipped silently. Missing trailing
            // cells read as empty.
            if (row.all { it.isBlank() }) continue
            fun col(f: String): String = (idx[f]?.let { row.getOrNull(it) } ?: "").trim()
            val rawDate = col("date")
            val d = parseDate(rawDate) ?: continue
            // Time falls back to a time inside the date cell, then to "00:00".
            val tm = parseTime(col("time")) ?: parseTime(rawDate) ?: "00:00"
            // Bypasses col so that only spaces, tabs and line breaks are trimmed. trim() would
            // also strip leading full-width-space indentation.
            val body = (idx["body"]?.let { row.getOrNull(it) } ?: "").replace("\r\n", "\n").trim(' ', '\t', '\r', '\n')
            res.add(TextEntry(d, tm, col("title"), body, col("category"), col("weather")))
        }
        return res
    }

    /** 1 件として取り込む: 1行目タイトル / 2行目以降が本文。now は現在日時。 */
    fun parseGeneric(text: String, now: LocalDateTime = LocalDateTime.now()): List<TextEntry> {
        val lines = norm(text).split("\n").toMutableList()
        lines.trimBlankStart()
        if (lines.isEmpty()) return emptyList()
        // Leading '#' and half- or full-width spaces are stripped so a Markdown heading gives a
        // plain title, capped at 60 characters.
        val title = lines[0].trim().trimStart('#', ' ', '\t', '　').trim().take(60)
        val body = lines.drop(1).joinToString("\n").trim(' ', '\t', '\r', '\n')
        // The date comes from the title if it holds one, else from now. The time always comes from
        // now.
        val d = parseDate(title) ?: now.toLocalDate().toString()
        val tm = now.format(DateTimeFormatter.ofPattern("HH:mm"))
        return listOf(TextEntry(d, tm, title, body))
    }

    /** 戻り値: (エントリ, 形式名)。 */
    fun parseAny(fileName: String, text: String): Pair<List<TextEntry>, String> {
        val name = fileName.lowercase()
        val t = norm(text)
        // The extension test ignores case, and both extensions go to parseCsv, which picks the
        // delimiter itself.
        if (name.endsWith(".csv") || name.endsWith(".tsv")) return parseCsv(t) to "CSV"

        // Looks for a separator line followed by a year and 年, as jpLabel writes. If parsing
        // yields nothing, the next format is tried.
        if (Regex("(?m)^={30}\n\\d{4}年") in t) {
            val r = parseTextFormat(t); if (r.isNotEmpty()) return r to "テキスト（つづり日記形式）"
        }
        if (Regex("(?m)^## \\d{4}-\\d{2}-\\d{2}") in t) {
            val r = parseMarkdownFormat(t); if (r.isNotEmpty()) return r to "Markdown（つづり日記形式）"
        }
        // Other text becomes one entry; blank text yields none.
        return parseGeneric(t) to "テキスト（1件として取り込み）"
    }
}
