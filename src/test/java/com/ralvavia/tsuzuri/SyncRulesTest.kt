/*
 * Tests the repository's newer-wins sync. It creates one category and one entry, takes their dirty
 * JSON, and replays changed copies through applyRemote with updatedAt shifted. Copies with older
 * or equal timestamps are ignored and newer ones overwrite. Clearing the sent batch clears the
 * category, but the entry edited after that batch stays dirty.
 */
package com.ralvavia.tsuzuri

import androidx.test.core.app.ApplicationProvider
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.data.DiaryRepository
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DiaryRepository の同期の決まり：新しい方が勝つ／同期中に編集した行は dirty のまま。 */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    private val repo = DiaryRepository(ApplicationProvider.getApplicationContext())

    @Test fun newerWinsAndRowsEditedDuringASyncStayDirty() = runBlocking {
        val catId = repo.addCategory("旅行", 1)
        val id = repo.save(DiaryEntry(date = "2024-05-01", time = "10:00", title = "元", body = "", categoryId = null))
        // dirtyChanges yields categories, entries and a sent marker, which is handed back to
        // clearDirty.
        val (cats, ents, sent) = repo.dirtyChanges()
        val cat = cats.getJSONObject(0); val ent = ents.getJSONObject(0)
        // Builds a one-row remote batch from a copy of the local row with a new name and updatedAt
        // moved by dt milliseconds. For example, dt = 60_000 makes it one minute newer.
        fun c(name: String, dt: Long) = JSONArray().put(JSONObject(cat.toString()).put("name", name).put("updatedAt", cat.getLong("updatedAt") + dt))
        fun e(title: String, dt: Long) = JSONArray().put(JSONObject(ent.toString()).put("title", title).put("updatedAt", ent.getLong("updatedAt") + dt))

        // 古い・同時刻は無視
        assertEquals(0, repo.applyRemote(c("古い", -1), e("古い", -1)))
        assertEquals(0, repo.applyRemote(c("同時", 0), e("同時", 0)))
        assertEquals("旅行", repo.categories().single { it.id == catId }.name)
        assertEquals("元", repo.entry(id)!!.title)

        // 送信後に編集された日記は dirty のまま、カテゴリは dirty が下りる
        Thread.sleep(5)
        repo.save(repo.entry(id)!!.copy(title = "同期中の編集"))
        repo.clearDirty(sent)
        val (cats2, ents2, _) = repo.dirtyChanges()
        assertEquals(0, cats2.length())
        assertEquals("同期中の編集", ents2.getJSONObject(0).getString("title"))

        // 新しい方は取り込まれる
        assertEquals(2, repo.applyRemote(c("旅", 60_000), e("新しい", 60_000)))
        assertEquals("旅", repo.categories().single { it.id == catId }.name)
        assertEquals("新しい", repo.entry(id)!!.title)
    }
}
