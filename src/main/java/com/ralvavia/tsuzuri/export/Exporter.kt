/*
 * Turns the repository's entries and categories into files at a content URI, and reads such files
 * back. Self-contained HTML is built here directly, with styling from the given DiaryStyle and
 * images embedded inline. Plain text, Markdown and CSV are made by converting entries to TextEntry
 * and passing them to TextIO, and imports are parsed the same way. Backups are a zip holding
 * diary.json plus an images/ folder; restore reads both, rebuilds categories and entries keyed by
 * uuid, and hands everything to the repository. Each public suspend function switches to the IO
 * dispatcher and returns a message to show the user.
 */
package com.ralvavia.tsuzuri.export

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.ralvavia.tsuzuri.data.DEFAULT_CATEGORIES
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.data.DiaryRepository
import com.ralvavia.tsuzuri.data.IMAGE_NAME_REGEX
import com.ralvavia.tsuzuri.data.RestoredCategory
import com.ralvavia.tsuzuri.data.RestoredEntry
import com.ralvavia.tsuzuri.ui.jpLabel
import com.ralvavia.tsuzuri.ui.theme.DiaryStyle
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 日記の書き出し（HTML / テキスト / Markdown / CSV）、取り込み、バックアップ（.zip）と復元。
 * 重い I/O はすべて IO ディスパッチャで行う。
 */
object Exporter {

    /* ---------- HTML 書き出し ---------- */

    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * The alpha byte is masked off so only RGB is printed; an ARGB value of 0x80FF0000 becomes
     * "#FF0000".
     */
    private fun hex(c: Color): String =
        "#%06X".format(c.toArgb() and 0xFFFFFF)

    /**
     * Picks a data-URI type from leading bytes only; the size checks keep the indexed reads in
     * range, and anything that matches no branch, including non-image data, is labeled image/jpeg.
     */
    private fun mimeOf(b: ByteArray): String = when {
        b.size > 4 && b[0] == 0x89.toByte() && b[1] == 0x50.toByte() -> "image/png"
        b.size > 4 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() -> "image/gif"
        b.size > 12 && b[8] == 'W'.code.toByte() && b[9] == 'E'.code.toByte() -> "image/webp"
        else -> "image/jpeg"
    }

    /**
     * The stored date must be an ISO date string, or LocalDate.parse throws and stops the whole
     * HTML export.
     */
    private fun label(e: DiaryEntry): String = jpLabel(LocalDate.parse(e.date))

    /** 画像を Base64 埋め込みの自己完結 HTML に書き出す。 */
    suspend fun exportHtml(
        context: Context, repo: DiaryRepository, style: DiaryStyle, uri: Uri
    ): String = withContext(Dispatchers.IO) {
        // Entries are written in the order the repository returns them, so month headings follow
        // that order too.
        val entries = repo.allEntries()
        val cats = repo.categories().associateBy { it.id }
        val fontFamily = if (style.serif) "'Noto Serif JP','Hiragino Mincho ProN','Yu Mincho',serif"
                         else "'Noto Sans JP','Hiragino Sans','Yu Gothic',sans-serif"

        (context.contentResolver.openOutputStream(uri) ?: error("出力先を開けませんでした")).bufferedWriter().use { w ->
            w.write(buildString {
                append("<!DOCTYPE html><html lang=\"ja\"><head><meta charset=\"utf-8\">\n")
                append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n")
                append("<title>つづり日記</title><style>\n")
                append("body{margin:0;background:${hex(style.background)};color:${hex(style.text)};")
                append("font-family:$fontFamily;line-height:1.8}\n")
                append("header{background:${hex(style.primary)};color:${hex(style.onPrimary)};")
                append("padding:24px 16px;text-align:center}\n")
                append("header h1{margin:0;font-size:1.6em}header p{margin:4px 0 0;opacity:.85;font-size:.9em}\n")
                append("main{max-width:760px;margin:0 auto;padding:16px}\n")
                append("h2.month{border-left:6px solid ${hex(style.primary)};padding-left:10px;margin:32px 0 12px}\n")
                append("article{background:${hex(style.surface)};border-radius:12px;padding:16px 20px;")
                append("margin:12px 0;box-shadow:0 1px 3px rgba(0,0,0,.12)}\n")
                append(".meta{color:${hex(style.subText)};font-size:.85em}\n")
                append(".cat{display:inline-block;padding:1px 10px;border-radius:999px;color:#fff;font-size:.8em;margin-left:6px}\n")
                append("article h3{margin:6px 0 10px;font-size:1.25em;border-bottom:2px solid ${hex(style.primary)};padding-bottom:4px}\n")
                append(".body{white-space:pre-wrap;word-wrap:break-word}\n")
                append("article img{max-width:100%;border-radius:8px;margin-top:12px;display:block}\n")
                append("</style></head><body>\n")
                append("<header><h1>つづり日記</h1><p>${entries.size}件の記事 ／ ")
                append("${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"))} 書き出し</p></header>\n")
                append("<main>\n")
            })

            // 月で見出しを区切って表示
            val grouped = entries.groupBy { it.date.substring(0, 7) }
            // groupBy keeps first-seen order, and each key is the first seven characters of the
            // date (year, dash, month).
            for ((ym, list) in grouped) {
                // A month part of "03" becomes 3 through toInt, so the heading shows 3月 with no
                // leading zero.
                w.write("<h2 class=\"month\">${ym.substring(0, 4)}年${ym.substring(5).toInt()}月</h2>\n")
                for (ent in list) {
                    // All user text passes through esc before being placed in markup, so tags in a
                    // title or body show as literal text.
                    w.write("<article><div class=\"meta\">" + esc(label(ent)) + " " + esc(ent.time) + " " + esc(ent.weather))
                    // The badge is skipped both when the entry has no category and when its id is
                    // not among the current categories.
                    ent.categoryId?.let { cats[it] }?.let { c ->
                        w.write("<span class=\"cat\" style=\"background:${hex(Color(c.color))}\">${esc(c.name)}</span>")
                    }
                    w.write("</div><h3>" + esc(ent.title) + "</h3><div class=\"body\">" + esc(ent.body) + "</div>")
                    for (name in ent.images) {
                        // Image files that no longer exist are skipped silently; each one that
                        // exists is read fully into memory before encoding.
                        val bytes = repo.imageFile(name).takeIf { it.exists() }?.readBytes() ?: continue
                        w.write("<img alt=\"\" src=\"data:${mimeOf(bytes)};base64,")
                        w.write(Base64.getEncoder().encodeToString(bytes))
                        w.write("\">")
                    }
                    // Each article is written as soon as it is built, so only one image at a time
                    // is held in memory, not the whole page.
                    w.write("</article>\n")
                }
            }
            w.write("</main></body></html>")
        }
        "${entries.size}件の記事をHTMLに書き出しました"
    }

    /* ---------- テキスト形式（txt / md / CSV）— TextIO に委譲 ---------- */

    private suspend fun textEntries(repo: DiaryRepository): List<TextEntry> {
        // Category ids map to names so the text formats carry a readable name instead of an
        // internal id.
        val cats = repo.categories().associate { it.id to it.name }
        // Images are reduced to a count here; text formats keep no image data, only how many there
        // were.
        return repo.allEntries().map { e ->
            TextEntry(e.date, e.time, e.title, e.body,
                e.categoryId?.let { cats[it] } ?: "", e.weather, e.images.size)
        }
    }

    /**
     * A null stream from the resolver turns into an error rather than a silent empty export.
     */
    private fun write(context: Context, uri: Uri, text: String) {
        context.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            ?: error("出力先を開けませんでした")
    }

    /**
     * Plain text, CSV and Markdown exports share this shape: build TextEntry values, let TextIO
     * render one string, write it as UTF-8.
     */
    suspend fun exportText(context: Context, repo: DiaryRepository, uri: Uri): String =
        withContext(Dispatchers.IO) {
            val es = textEntries(repo)
            write(context, uri, TextIO.toText(es))
            "${es.size}件の記事をテキストに書き出しました"
        }

    suspend fun exportCsv(context: Context, repo: DiaryRepository, uri: Uri): String =
        withContext(Dispatchers.IO) {
            val es = textEntries(repo)
            write(context, uri, TextIO.toCsv(es))
            "${es.size}件の記事をCSVに書き出しました（Excel・スプレッドシート等で開けます）"
        }

    suspend fun exportMarkdown(context: Context, repo: DiaryRepository, uri: Uri): String =
        withContext(Dispatchers.IO) {
            val es = textEntries(repo)
            write(context, uri, TextIO.toMarkdown(es))
            "${es.size}件の記事をMarkdownに書き出しました（Obsidian・Notion 等に取り込めます）"
        }

    /**
     * 形式判定は [TextIO.parseAny]、登録と重複スキップは [DiaryRepository.importEntries] に委譲。
     * 名前に拡張子が無く MIME が csv のときは .csv 名に直して判定する。
     */
    suspend fun importFile(context: Context, repo: DiaryRepository, uri: Uri): String =
        withContext(Dispatchers.IO) {
            // The file name comes from the provider's display name, then the URI's last path
            // segment, then the fixed "file.txt".
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: uri.lastPathSegment ?: "file.txt"
            // An unknown MIME type becomes an empty string, which only fails the csv check below.
            val mime = context.contentResolver.getType(uri).orEmpty()
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: error("ファイルを開けませんでした")

            // For a name "export" with MIME "text/csv", parsing sees "export.csv"; a name with any
            // dot is passed through unchanged.
            val effectiveName = if ("." !in name && ("csv" in mime || "comma" in mime)) "$name.csv" else name
            val (entries, kind) = TextIO.parseAny(effectiveName, TextIO.decodeBytes(bytes))
            // An empty parse result is treated as a failure, so the repository is never called
            // with nothing.
            if (entries.isEmpty()) error("取り込める記事が見つかりませんでした")

            // importEntries returns the added count and the count it skipped as duplicates; the
            // skip line is added only when that is above zero.
            val (count, skipped) = repo.importEntries(entries)
            "$name（$kind）から ${count}件の記事を取り込みました" +
                if (skipped > 0) "\n同じ内容の記事 ${skipped}件はスキップしました" else ""
        }

    /** 1件の記事をテキストにする。 */
    fun entryAsText(e: DiaryEntry, categoryName: String?): String {
        // A missing category becomes an empty name, matching how the bulk text export fills the
        // same field.
        val t = TextEntry(e.date, e.time, e.title, e.body, categoryName ?: "", e.weather, e.images.size)
        return TextIO.toText(listOf(t))
    }

    /* ---------- バックアップ／復元（.zip） ---------- */

    suspend fun backup(context: Context, repo: DiaryRepository, uri: Uri): String =
        withContext(Dispatchers.IO) {
            val cats = repo.categories()
            val entries = repo.allEntries()

            val json = JSONObject().apply {
                put("app", "TsuzuriDiary")
                // Restore reads categoryUuid when it is present and falls back to the older
                // categoryId link otherwise.
                put("format", 2)
                put("exportedAt", System.currentTimeMillis())
                put("categories", JSONArray().apply {
                    cats.forEach { c -> put(JSONObject().put("id", c.id)
                        .put("uuid", c.uuid).put("name", c.name).put("color", c.color)) }
                })
                // Only ids of categories that still exist can be resolved, so an entry pointing to
                // a removed category gets null for both categoryId and categoryUuid.
                val catUuid = cats.associate { it.id to it.uuid }
                put("entries", JSONArray().apply {
                    entries.forEach { e -> put(JSONObject().put("id", e.id).put("uuid", e.uuid)
                        .put("date", e.date).put("time", e.time).put("title", e.title)
                        .put("body", e.body)
                        .put("categoryId", if (e.categoryId != null && catUuid.containsKey(e.categoryId)) e.categoryId else JSONObject.NULL)
                        // 復元時に正しいカテゴリへ結び直すための普遍キー
                        .put("categoryUuid", e.categoryId?.let { catUuid[it] } ?: JSONObject.NULL)
                        .put("weather", e.weather).put("createdAt", e.createdAt)
                        .put("updatedAt", e.updatedAt).put("images", JSONArray(e.images))) }
                })
            }

            context.contentResolver.openOutputStream(uri)?.let { os ->
                ZipOutputStream(os.buffered()).use { zip ->
                    zip.putNextEntry(ZipEntry("diary.json"))
                    // diary.json is stored as the first entry of the archive, before any image.
                    zip.write(json.toString().toByteArray(Charsets.UTF_8)); zip.closeEntry()
                    // distinct stores an image file used by several entries only once; files
                    // missing on disk are left out.
                    for (name in entries.flatMap { it.images }.distinct()) {
                        val f = repo.imageFile(name); if (!f.exists()) continue
                        zip.putNextEntry(ZipEntry("images/$name"))
                        f.inputStream().use { it.copyTo(zip) }; zip.closeEntry()
                    }
                }
            } ?: error("出力先を開けませんでした")
            "${entries.size}件の記事をバックアップしました"
        }

    suspend fun restore(context: Context, repo: DiaryRepository, uri: Uri): String =
        withContext(Dispatchers.IO) {
            // zip 内の images/<name> は cacheDir/restore に展開し、diary.json は文字列として読む
            val tmp = File(context.cacheDir, "restore").apply { deleteRecursively(); mkdirs() }
            // Stays null unless the archive holds an entry named exactly diary.json; a later one
            // with that name replaces an earlier one.
            var jsonText: String? = null
            context.contentResolver.openInputStream(uri)?.let { ins ->
                ZipInputStream(ins.buffered()).use { zip ->
                    while (true) {
                        // nextEntry returns null at the end of the archive, which ends the loop.
                        val ent = zip.nextEntry ?: break
                        if (!ent.isDirectory) {
                            when {
                                // readBytes reads only to the end of the current zip entry, not
                                // the whole archive.
                                ent.name == "diary.json" -> jsonText = String(zip.readBytes(), Charsets.UTF_8)
                                // Only the last name segment is kept, so "images/a/b.jpg" is
                                // written as b.jpg in the temp folder, and a later entry with the
                                // same name overwrites the earlier file.
                                ent.name.startsWith("images/") ->
                                    File(ent.name).name.takeIf { it.isNotBlank() }?.let { name ->
                                        File(tmp, name).outputStream().use { zip.copyTo(it) }
                                    }
                            }
                        }
                        zip.closeEntry()
                    }
                }
            } ?: error("ファイルを開けませんでした")
            // A zip with no diary.json is rejected here, before any JSON parsing or repository
            // change.
            val text = jsonText ?: error("つづり日記のバックアップファイルではありません")

            val root = JSONObject(text)
            // Maps each category id stored in the backup to the uuid chosen for it, so entries
            // that only carry categoryId can still be linked.
            val uuidById = mutableMapOf<Long, String>()
            val cats = root.getJSONArray("categories").let { a ->
                (0 until a.length()).map { i -> a.getJSONObject(i).let { o ->
                    val def = DEFAULT_CATEGORIES.firstOrNull {
                        // A category whose name and color both match a default reuses that
                        // default's uuid, so it lines up with the built-in category instead of
                        // making a copy.
                        it.second == o.getString("name") && it.third == o.getInt("color")
                    }
                    // Uuid order: the one in the backup, then the matching default's uuid, then a
                    // new random one.
                    val u = o.optString("uuid", "").ifEmpty { def?.first ?: UUID.randomUUID().toString() }
                    // A category with no id is stored under 0 by optLong.
                    uuidById[o.optLong("id")] = u
                    RestoredCategory(u, o.getString("name"), o.getInt("color"))
                } }
            }
            val entries = root.getJSONArray("entries").let { a ->
                (0 until a.length()).map { i -> a.getJSONObject(i).let { o ->
                    val imgs = o.optJSONArray("images")
                    // categoryUuid（format2）優先 → 無ければ旧 categoryId を uuidById で解決
                    val uuid = when {
                        // categoryUuid is used first; if it is missing or null, categoryId is
                        // looked up, and an id not in uuidById gives null.
                        o.has("categoryUuid") && !o.isNull("categoryUuid") -> o.getString("categoryUuid")
                        o.has("categoryId") && !o.isNull("categoryId") -> uuidById[o.getLong("categoryId")]
                        else -> null
                    }
                    // Entries without a uuid get a random one, and a missing createdAt becomes the
                    // current time.
                    RestoredEntry(
                        uuid = o.optString("uuid", "").ifEmpty { UUID.randomUUID().toString() },
                        date = o.getString("date"), time = o.getString("time"),
                        title = o.getString("title"), body = o.getString("body"),
                        categoryUuid = uuid, weather = o.optString("weather", ""),
                        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                        images = imgs?.let { ia -> (0 until ia.length()).map { j -> File(ia.getString(j)).name }
                            .filter { IMAGE_NAME_REGEX.matches(it) } } ?: emptyList(),
                    )
                } }
            }

            // The repository gets the categories, the entries and the folder of extracted images
            // together.
            repo.restore(cats, entries, tmp)
            // If repo.restore throws, the folder is left behind, but it is cleared again at the
            // start of the next restore.
            tmp.deleteRecursively()
            "${entries.size}件の記事を復元しました"
        }
}
