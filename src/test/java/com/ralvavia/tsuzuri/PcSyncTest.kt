/*
 * Runs a Python program from stubs/pc_sync_stub.py as the PC side of sync on loopback ports, and
 * tests discovery, pairing, syncing to a second install, unpairing and a certificate change.
 * PcStub starts that process and blocks until it reports it is listening. @Before points the app's
 * discovery at its UDP port through system properties, and @After stops it. Screen tests launch
 * MainActivity with ActivityScenario under an empty Compose rule; the others call SyncClient
 * directly.
 */
package com.ralvavia.tsuzuri

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.data.DiaryRepository
import com.ralvavia.tsuzuri.sync.SyncClient
import com.ralvavia.tsuzuri.sync.SyncException
import java.io.File
import java.net.DatagramSocket
import java.net.ServerSocket
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The PC stand-in (stubs/pc_sync_stub.py) on loopback; returns once it prints its ready line. */
private class PcStub(val port: Int = ServerSocket(0).use { it.localPort },
                     val discoveryPort: Int = DatagramSocket(0).use { it.localPort }) : AutoCloseable {
    // The script path is relative to the test JVM's working directory. stderr is merged into
    // stdout so one reader sees every line.
    private val proc = ProcessBuilder("python3", "stubs/pc_sync_stub.py", "--host", "127.0.0.1", "--port", "$port",
        "--discovery-port", "$discoveryPort", "--code", CODE, "--name", "StubPC").redirectErrorStream(true).start()
    // Filled from the "verify code: " line. Tests wait for the app to show the same value after
    // probing.
    var verifyCode = ""

    init {
        val out = proc.inputStream.bufferedReader()
        // Reads lines until "listening on". If the process exits first, readLine returns null and
        // the constructor throws.
        while (true) {
            val line = out.readLine() ?: error("stand-in exited")
            if (line.startsWith("verify code: ")) verifyCode = line.substringAfter(": ")
            if (line.startsWith("listening on")) break
        }
        // Keeps draining the output on a daemon thread after startup, so the process does not
        // block on a full pipe.
        thread(isDaemon = true) { out.forEachLine {} }
    }

    // waitFor makes sure the process has ended before a new one is started on the same ports, as
    // the certificate test does.
    override fun close() { proc.destroy(); proc.waitFor() }

    // CODE is the pairing code given to the process and entered in the app.
    companion object { const val CODE = "246810" }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PcSyncTest {
    /**
     * The rule is empty because tests launch MainActivity themselves, and some tests need no
     * screen at all.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<TsuzuriApp>()
    private lateinit var stub: PcStub

    @Before fun start() {
        stub = PcStub()
        // These properties direct the app's discovery to the local process instead of its default
        // target.
        System.setProperty("tsuzuri.discovery.host", "127.0.0.1")
        System.setProperty("tsuzuri.discovery.port", "${stub.discoveryPort}")
    }

    @After fun stop() = stub.close()

    /**
     * Waits up to 15 s, longer than the other test classes, because replies come from a separate
     * process over sockets.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** ホーム → 設定 → 同期の行 → 同期画面 */
    private fun openSyncScreen() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithContentDescription("設定").performClick()
        // The sync row may be below the visible part of the settings list, so it is scrolled into
        // view first.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("パソコンと同期"))
        rule.onNodeWithText("パソコンと同期").performClick()
        waitFor("PCと同期")
    }

    /**
     * probe fetches the PC's details at the given address, then pair uses them with the correct
     * code. Both are suspend calls, hence runBlocking.
     */
    private fun pair(sync: SyncClient) = runBlocking { sync.pair(sync.probe("127.0.0.1", stub.port), PcStub.CODE) }

    @Test fun discoverFindsThePcAndProbesIt() {
        openSyncScreen()
        rule.onNodeWithText("PCを探す").performClick()
        // Discovery lists the PC by address and port. Tapping its name probes it, which shows the
        // verify code.
        waitFor("127.0.0.1:${stub.port}")
        rule.onNodeWithText("StubPC").performClick()
        waitFor(stub.verifyCode)
    }

    @Test fun pairsWithTheCodeThePcShows() {
        openSyncScreen()
        rule.onNodeWithText("PCのアドレス").performTextInput("127.0.0.1")
        rule.onNodeWithText("ポート").performTextReplacement("${stub.port}")
        rule.onNodeWithText("接続").performClick()
        waitFor(stub.verifyCode)
        // A wrong code first: the error appears and the prefs stay unpaired.
        rule.onNodeWithText("ペアリングコード（PCに表示）").performTextInput("000000")
        rule.onNodeWithText("ペアリング").performClick()
        waitFor("ペアリングコードが違います")
        assertTrue(!app.sync.prefs.paired)
        rule.onNodeWithText("ペアリングコード（PCに表示）").performTextReplacement(PcStub.CODE)
        rule.onNodeWithText("ペアリング").performClick()
        waitFor("StubPC")
        rule.onNodeWithText("127.0.0.1:${stub.port}").assertExists()
        assertTrue(app.sync.prefs.paired)
    }

    @Test fun secondInstallReceivesEntriesCategoriesDeletionsAndImages() {
        // 1台目：カテゴリ・画像つき日記・あとで消す日記を同期する
        val repoA = DiaryRepository(app)
        val syncA = SyncClient(app, repoA)
        pair(syncA)
        val img = "img_1_1234.jpg"
        repoA.imageFile(img).writeBytes(byteArrayOf(1, 2, 3))
        val today = LocalDate.now().toString()
        runBlocking {
            val cat = repoA.addCategory("旅行", 0xFF112233.toInt())
            repoA.save(DiaryEntry(date = today, time = "09:00", title = "海へ", body = "晴れ", categoryId = cat, images = listOf(img)))
            val gone = repoA.save(DiaryEntry(date = today, time = "10:00", title = "消す日記", body = "", categoryId = null))
            // The deletion is synced in a second round, so the PC holds both the entry and its
            // later deletion.
            assertEquals(3, syncA.sync().sent)
            repoA.delete(gone)
            syncA.sync()
        }
        // アプリのデータを消す＝2台目
        app.deleteDatabase("tsuzuri.db")
        File(app.filesDir, "images").deleteRecursively()
        app.getSharedPreferences("sync", 0).edit().clear().commit()
        pair(app.sync)
        // 自動同期（既定で有効）で起動時に受け取り、ホームの一覧に出る
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("海へ")
        runBlocking {
            // Only "海へ" arrives; the entry deleted on the first install does not.
            assertEquals(listOf("海へ"), app.repo.allEntries().map { it.title })
            val e = app.repo.allEntries().single()
            assertEquals("旅行", app.repo.categories().single { it.id == e.categoryId }.name)
            assertEquals(listOf(img), e.images)
        }
        // The image bytes themselves were transferred, not just the name.
        assertEquals(listOf<Byte>(1, 2, 3), app.repo.imageFile(img).readBytes().toList())
    }

    @Test fun unpairingStopsSync() {
        pair(app.sync)
        openSyncScreen()
        waitFor("StubPC")
        rule.onNodeWithText("ペアリング解除").performClick()
        // After unpairing, the screen returns to discovery, and a direct sync call throws
        // SyncException with this message.
        waitFor("PCを探す")
        val e = runCatching { runBlocking { app.sync.sync() } }.exceptionOrNull()
        assertEquals("PCとペアリングしていません", (e as SyncException).message)
    }

    @Test fun aPcWithAnotherCertificateIsRefused() {
        pair(app.sync)
        // One successful sync with the first process before it is replaced.
        runBlocking { app.sync.sync() }
        // 同じポートで別の証明書のPCに入れ替わる
        stub.close()
        // Reuses both ports, so only the certificate differs from the PC the app paired with.
        stub = PcStub(stub.port, stub.discoveryPort)
        val e = runCatching { runBlocking { app.sync.sync() } }.exceptionOrNull()
        assertTrue(e is SyncException && e.message!!.startsWith("接続先の暗号化証明書が、ペアリングしたPCと一致しません"))
    }
}
