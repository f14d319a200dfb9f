/*
 * Calls the export, import, backup and restore functions directly with the application as context,
 * with no UI, and compares repository contents before and after. rows() reduces entries to plain
 * string lists and uses category names instead of ids, so data that is re-imported or restored can
 * be compared with the original. seed() makes two entries: one with a category, weather, an image
 * and a body full of separator characters, and one plain.
 */
package com.ralvavia.tsuzuri

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.export.Exporter
import com.ralvavia.tsuzuri.ui.backupTo
import com.ralvavia.tsuzuri.ui.htmlExport
import com.ralvavia.tsuzuri.ui.importFiles
import com.ralvavia.tsuzuri.ui.markdownExport
import com.ralvavia.tsuzuri.ui.restoreFrom
import com.ralvavia.tsuzuri.ui.textExport
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 書き出し → 取り込み、Shift_JIS の他形式 CSV、重複スキップ、共有されたファイル、バックアップ → 復元。 */
@RunWith(RobolectricTestRunner::class)
class ExportImportTest {
    private val app = ApplicationProvider.getApplicationContext<TsuzuriApp>()
    private val repo get() = app.repo
    private fun uri(name: String) = Uri.fromFile(File(app.cacheDir, name))

    /** 比較用: 日付・時刻・タイトル・本文・カテゴリー名・天気 */
    private suspend fun rows(): List<List<String>> {
        val cats = repo.categories().associate { it.id to it.name }
        // An entry without a category, or whose category is not found, maps to "".
        return repo.allEntries().map { listOf(it.date, it.time, it.title, it.body, cats[it.categoryId] ?: "", it.weather) }
    }

    private suspend fun seed() {
        val cat = repo.addCategory("旅行", 0xFF336699.toInt())
        File(repo.imageDir, "img_1.png").writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3))
        // The body holds a newline, a comma and double quotes, which the text and CSV formats must
        // escape to read back intact.
        repo.save(DiaryEntry(date = "2024-05-01", time = "09:30", title = "京都", body = "寺へ。\n金閣, \"銀閣\"",
            categoryId = cat, weather = "晴れ", images = listOf("img_1.png")))
        repo.save(DiaryEntry(date = "2024-05-02", time = "21:00", title = "家", body = "休み", categoryId = null))
    }

    /**
     * Deleting an entry also removes its images, which the restore test relies on.
     */
    private suspend fun clearEntries() = repo.allEntries().forEach { repo.delete(it.id) }

    /**
     * HTML is checked only as a single-page export. Each of the other three formats is exported,
     * all entries are cleared, and the file is re-imported; the rows must come back identical to
     * those taken before the loop.
     */
    @Test fun eachExportIsOnePageOrReadsBackByImport() = runBlocking {
        seed()
        val h = uri("a.html")
        assertEquals("2件の記事をHTMLに書き出しました", htmlExport(app, app, 0, h))
        val html = File(h.path!!).readText()
        // Exactly one "<html" occurrence means all entries went into one document.
        assertEquals(1, Regex("<html").findAll(html).count())
        assertTrue(html, "<h3>京都</h3>" in html && "<h3>家</h3>" in html && "data:image/png;base64,iVBORw" in html)

        val before = rows()
        for (name in listOf("a.txt", "a.md", "a.csv")) {
            val u = uri(name)
            when (name) {
                "a.txt" -> textExport(app, app, u)
                "a.md" -> markdownExport(app, app, u)
                else -> Exporter.exportCsv(app, repo, u)
            }
            clearEntries()
            // The trailing lambda is the data-changed callback, which this test does not need.
            val msg = importFiles(app, app, listOf(u)) {}
            // The message gives the file name, then the detected format in full-width parentheses,
            // then the count of imported entries.
            assertTrue(msg, msg.startsWith("$name（") && msg.endsWith("から 2件の記事を取り込みました"))
            assertEquals(name, before, rows())
        }
    }

    /**
     * Imports a Shift_JIS, tab-separated file with English column names twice in a single call.
     */
    @Test fun shiftJisTsvWithEnglishNamesImportsAndReimportSkips() = runBlocking {
        val f = File(app.cacheDir, "memo.tsv")
        // "2024/6/3 7:05" must become "2024-06-03" and "07:05". Subject, Content, Tags and Weather
        // map to title, body, category name and weather, so the tag "散策" ends up as a category.
        f.writeBytes("Date\tSubject\tContent\tTags\tWeather\n2024/6/3 7:05\t散歩\t公園を歩いた\t散策\t曇り\n"
            .toByteArray(charset("Shift_JIS")))
        var changed = 0
        // The same file is passed twice. The second pass finds an identical entry and skips it,
        // and the callback fires once because only the first pass changed data.
        val msg = importFiles(app, app, listOf(Uri.fromFile(f), Uri.fromFile(f))) { changed++ }
        assertEquals("memo.tsv（CSV）から 1件の記事を取り込みました\n" +
            "memo.tsv（CSV）から 0件の記事を取り込みました\n同じ内容の記事 1件はスキップしました", msg)
        assertEquals(1, changed)
        assertEquals(listOf(listOf("2024-06-03", "07:05", "散歩", "公園を歩いた", "散策", "曇り")), rows())
    }

    /** Compose のテストルール無し（結果のトーストは本物のメインスレッドで出る）。 */
    @Test fun fileSharedIntoAppIsImported() {
        // A "## date time title" heading is recognised as the app's own Markdown format.
        val f = File(app.cacheDir, "shared.md").apply { writeText("## 2024-08-01 08:00 共有ファイル\n\n中身\n") }
        // Launching with ACTION_SEND and an EXTRA_STREAM Uri makes MainActivity import the shared
        // file on startup.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java)
            .setType("text/markdown").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)))
        // The import finishes off the main thread and posts its toast to the main looper. This
        // loop idles the looper in 20 ms steps with short real sleeps, at most 200 times, until a
        // toast appears.
        repeat(200) { if (ShadowToast.getLatestToast() == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) } }
        assertEquals("shared.md（Markdown（つづり日記形式））から 1件の記事を取り込みました", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("共有ファイル"), runBlocking { repo.allEntries() }.map { it.title })
    }

    /**
     * Backs up the seeded data, changes it (entries cleared, category swapped, a new entry added),
     * restores, and requires everything to match the backup.
     */
    @Test fun restoreReplacesChangedDataWithBackup() = runBlocking {
        seed()
        val before = rows()
        val catsBefore = repo.categories().map { it.name to it.color }
        val img = repo.imageFile("img_1.png").readBytes()
        val zip = uri("b.zip")
        assertEquals("2件の記事をバックアップしました", backupTo(app, app, zip))

        clearEntries()   // 画像ファイルも消える
        repo.deleteCategory(repo.categories().first { it.name == "旅行" }.id)
        repo.addCategory("新しい", 0)
        repo.save(DiaryEntry(date = "2024-07-01", time = "10:00", title = "後から", body = "", categoryId = null))

        var changed = false
        // Restore replaces rather than merges: afterwards "後から" and "新しい" are gone, because rows
        // and categories equal the lists taken before the backup.
        assertEquals("2件の記事を復元しました", restoreFrom(app, app, zip) { changed = true })
        assertTrue(changed)
        assertEquals(before, rows())
        assertEquals(catsBefore, repo.categories().map { it.name to it.color })
        assertEquals(listOf("img_1.png"), repo.allEntries().first().images)
        // The image bytes come back from the zip even though clearEntries deleted the file.
        assertArrayEquals(img, repo.imageFile("img_1.png").readBytes())
    }
}
