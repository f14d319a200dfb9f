/*
 * Keeps diary entries, categories and each entry's ordered image names in SQLite through DiaryDb,
 * and keeps the image files themselves under files/images. Every public suspend method runs its
 * blocking work on Dispatchers.IO, and multi-row writes go through tx so they commit or roll back
 * as one, with image files deleted only after that transaction ends. Entries and categories are
 * never removed as rows: deletion sets deleted=1, and each local edit stamps updated_at and sets
 * dirty=1. dirtyChanges exports dirty rows as JSON, clearDirty lowers the flags once sent,
 * applyRemote merges incoming rows so the newer updated_at wins, and restore replaces all data
 * from a backup.
 */
package com.ralvavia.tsuzuri.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import com.ralvavia.tsuzuri.export.TextEntry
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 新規カテゴリ色パレット（AARRGGBB）。 */
internal val IMPORT_PALETTE = listOf(0xFF4A90D9L, 0xFF7CB342L, 0xFFF4A261L, 0xFFE76F51L,
    0xFF9C6ADEL, 0xFFEC407AL, 0xFF26A69AL, 0xFF8D6E63L).map { it.toInt() }

/** 処理を IO ディスパッチャで実行する。 */
private suspend fun <T> io(block: () -> T): T =
    withContext(Dispatchers.IO) { block() }

/** データアクセス層。suspend 関数はすべて IO ディスパッチャで実行されます。 */
class DiaryRepository(private val context: Context) {

    /**
     * Source of the database handles; each method fetches a readable or writable handle per call
     * rather than holding one.
     */
    private val helper = DiaryDb(context)

    /**
     * Built anew on each access, and mkdirs runs every time, so the folder exists before any copy,
     * write or listFiles below.
     */
    val imageDir: File
        get() = File(context.filesDir, "images").apply { mkdirs() }

    /**
     * Maps a bare file name, as stored in the images table, to its location in imageDir.
     */
    fun imageFile(name: String): File = File(imageDir, name)

    /**
     * Moves blocking SQLite and file work off the caller's thread; every public suspend method in
     * this class wraps its body in it.
     */
    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    private fun now() = System.currentTimeMillis()

    private fun newUuid() = UUID.randomUUID().toString()

    /**
     * Commits only when block returns normally; if it throws, setTransactionSuccessful is skipped,
     * endTransaction rolls everything back and the exception reaches the caller. The block's
     * result is passed through, so callers can return values such as a new id from inside the
     * transaction.
     */
    private fun <T> tx(db: SQLiteDatabase, block: () -> T): T {
        db.beginTransaction()
        try {
            val r = block()
            db.setTransactionSuccessful()
            return r
        } finally {
            db.endTransaction()
        }
    }

    // ---------- categories ----------

    suspend fun categories(): List<Category> = io {
        // Lists live categories only; columns are read by position, so the SELECT order must match
        // the Category constructor arguments.
        helper.readableDatabase.rawQuery(
            "SELECT id, name, color, uuid FROM categories WHERE deleted=0 ORDER BY id", null
        ).use { c ->
            val list = mutableListOf<Category>()
            while (c.moveToNext()) {
                list += Category(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3))
            }
            list
        }
    }

    /**
     * Looks for a live category with the same name other than excludeId, so renaming a category to
     * its own name passes; addCategory passes 0 so that no row is skipped.
     */
    private fun nameExists(db: SQLiteDatabase, name: String, excludeId: Long): Boolean =
        db.rawQuery(
            "SELECT 1 FROM categories WHERE deleted=0 AND name=? AND id<>?",
            arrayOf(name, excludeId.toString())
        ).use { it.moveToFirst() }

    /**
     * Returns the new row id, or -1 when a live category already has the name or the insert
     * throws; the new row starts dirty so the next sync sends it.
     */
    suspend fun addCategory(name: String, color: Int): Long = io {
        val db = helper.writableDatabase
        if (nameExists(db, name, 0)) return@io -1
        runCatching {
            db.insertOrThrow("categories", null, ContentValues().apply {
                put("uuid", newUuid()); put("name", name); put("color", color)
                put("updated_at", now()); put("dirty", 1)
            })
        }.getOrDefault(-1)
    }

    /**
     * Returns false when another live category has the name, the update throws, or no row has
     * cat.id; only name and color change, and the uuid stays.
     */
    suspend fun updateCategory(cat: Category): Boolean = io {
        val db = helper.writableDatabase
        if (nameExists(db, cat.name, cat.id)) return@io false
        runCatching {
            db.update("categories", ContentValues().apply {
                put("name", cat.name); put("color", cat.color)
                put("updated_at", now()); put("dirty", 1)
            }, "id=?", arrayOf(cat.id.toString())) > 0
        }.getOrDefault(false)
    }

    /** カテゴリを論理削除し、所属していた日記のカテゴリを null にする。 */
    suspend fun deleteCategory(id: Long): Unit = io {
        val db = helper.writableDatabase
        val t = now()
        tx(db) {
            // With no row for this id, uuid falls back to an empty string and the category update
            // matches no row.
            val uuid = db.rawQuery("SELECT uuid FROM categories WHERE id=?", arrayOf(id.toString()))
                .use { if (it.moveToFirst()) it.getString(0) else "" }
            db.update("categories", ContentValues().apply {
                put("deleted", 1); put("updated_at", t); put("dirty", 1)
                // 表示名に使う名前を解放して、将来同名で作り直せるようにする
                put("name", deletedName(uuid))
            }, "id=?", arrayOf(id.toString()))
            // Only live entries are moved to no category, each marked dirty with the same stamp t
            // so the change syncs along with the deletion.
            db.update("entries", ContentValues().apply {
                putNull("category_id"); put("updated_at", t); put("dirty", 1)
            }, "category_id=? AND deleted=0", arrayOf(id.toString()))
        }
    }

    /**
     * Built from the uuid, so each deleted category gets a name of its own, and applyRemote writes
     * the same name for a remote deletion.
     */
    private fun deletedName(uuid: String) = "#deleted#$uuid"

    // ---------- entries ----------

    private fun queryEntries(where: String, args: Array<String>, order: String = "date DESC, time DESC, id DESC"): List<DiaryEntry> {
        // where is appended as raw SQL and args must supply one value per ? in it; rows with
        // deleted=1 are always filtered out. The default order is newest first, with id breaking
        // ties between equal date and time.
        val db = helper.readableDatabase
        val sql = buildString {
            append("SELECT id, date, time, title, body, category_id, weather, created_at, updated_at, uuid")
            append(" FROM entries WHERE deleted=0")
            // A blank where leaves only the deleted=0 filter, which allEntries and an empty search
            // rely on.
            if (where.isNotBlank()) append(" AND ").append(where)
            append(" ORDER BY ").append(order)
        }
        val list = db.rawQuery(sql, args).use { c ->
            val l = mutableListOf<DiaryEntry>()
            while (c.moveToNext()) {
                l += DiaryEntry(
                    id = c.getLong(0), date = c.getString(1), time = c.getString(2),
                    title = c.getString(3), body = c.getString(4),
                    categoryId = if (c.isNull(5)) null else c.getLong(5),
                    weather = c.getString(6),
                    createdAt = c.getLong(7), updatedAt = c.getLong(8), uuid = c.getString(9)
                )
            }
            l
        }
        // Images are attached after the entry cursor has closed, with one extra query per entry.
        return list.map { it.copy(images = imagesOf(db, it.id)) }
    }

    /**
     * Returns names sorted by the sort column that setImages writes; it does not check whether the
     * entry itself is deleted.
     */
    private fun imagesOf(db: SQLiteDatabase, entryId: Long): List<String> =
        db.rawQuery(
            "SELECT file_name FROM images WHERE entry_id=? ORDER BY sort", arrayOf(entryId.toString())
        ).use { c -> val l = mutableListOf<String>(); while (c.moveToNext()) l += c.getString(0); l }

    /**
     * Replaces the whole list: old rows are removed, then each name is inserted with its index as
     * sort, so names a, b get sort 0 and 1. Callers run it inside tx, so a failing insert also
     * undoes the removal.
     */
    private fun setImages(db: SQLiteDatabase, entryId: Long, names: List<String>) {
        db.delete("images", "entry_id=?", arrayOf(entryId.toString()))
        names.forEachIndexed { i, n ->
            db.insertOrThrow("images", null, ContentValues().apply {
                put("entry_id", entryId); put("file_name", n); put("sort", i)
            })
        }
    }

    /**
     * LocalDate.toString gives yyyy-MM-dd, the text form the date column is compared against; that
     * day's entries come in time order.
     */
    suspend fun entriesOnDate(date: LocalDate): List<DiaryEntry> = io {
        queryEntries("date=?", arrayOf(date.toString()), order = "time ASC, id ASC")
    }

    suspend fun entriesInMonth(ym: YearMonth): List<DiaryEntry> = io {
        // YearMonth prints as yyyy-MM, so the pattern yyyy-MM-% matches every day of that month by
        // text alone.
        queryEntries("date LIKE ?", arrayOf("$ym-%"), order = "date ASC, time ASC, id ASC")
    }

    /** 全件を日付の古い順で取得する。 */
    suspend fun allEntries(): List<DiaryEntry> = io {
        // Oldest first, the reverse of the default order in queryEntries.
        queryEntries("", emptyArray(), order = "date ASC, time ASC, id ASC")
    }

    suspend fun entry(id: Long): DiaryEntry? = io {
        // Null when the id is missing or the entry is soft-deleted.
        queryEntries("id=?", arrayOf(id.toString())).firstOrNull()
    }

    suspend fun markedDays(ym: YearMonth): Set<Int> = io {
        helper.readableDatabase.rawQuery(
            "SELECT DISTINCT date FROM entries WHERE deleted=0 AND date LIKE ?", arrayOf("$ym-%")
        ).use { c ->
            val s = mutableSetOf<Int>()
            // Characters 8 and 9 of yyyy-MM-dd are the day, so a date ending in -07 adds 7; a
            // stored date shorter than 10 characters would throw here.
            while (c.moveToNext()) s += c.getString(0).substring(8, 10).toInt()
            s
        }
    }

    /**
     * Builds one AND-joined condition per filter; every keyword must appear in the title or the
     * body, so a second word narrows the result rather than widening it.
     */
    suspend fun search(q: SearchQuery): List<DiaryEntry> = io {
        val conditions = mutableListOf<String>()
        val args = mutableListOf<String>()
        q.keyword.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }.forEach { w ->
            val esc = w.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
            conditions += "(title LIKE ? ESCAPE '\\' OR body LIKE ? ESCAPE '\\')"
            args += "%$esc%"; args += "%$esc%"
        }
        q.categoryId?.let {
            // UNCATEGORIZED selects entries with no category instead of an id.
            if (it == UNCATEGORIZED) conditions += "category_id IS NULL" else { conditions += "category_id=?"; args += it.toString() }
        }
        // Both bounds are inclusive and compared as yyyy-MM-dd text, which sorts the same way as
        // the dates.
        q.from?.let { conditions += "date>=?"; args += it.toString() }
        q.to?.let { conditions += "date<=?"; args += it.toString() }
        // With no filters the condition string is empty, so every live entry is returned, newest
        // first.
        queryEntries(conditions.joinToString(" AND "), args.toTypedArray())
    }

    /** 新規は id=0。保存後の id を返す。 */
    suspend fun save(e: DiaryEntry): Long = io {
        // The entry row and its image list are written in one transaction; files of images taken
        // off the entry are deleted only after it commits, and not at all if it fails.
        val db = helper.writableDatabase
        val t = now()
        val (newId, removedNames) = tx(db) {
            val cv = ContentValues().apply {
                put("date", e.date); put("time", e.time); put("title", e.title); put("body", e.body)
                if (e.categoryId == null) putNull("category_id") else put("category_id", e.categoryId)
                put("weather", e.weather)
                put("updated_at", t); put("dirty", 1)
            }
            val newId: Long
            // Only a new entry gets created_at and a fresh uuid; an update keeps the row's
            // existing ones, whatever e.createdAt and e.uuid hold.
            if (e.id == 0L) {
                cv.put("created_at", t); cv.put("uuid", newUuid())
                newId = db.insertOrThrow("entries", null, cv)
            } else {
                db.update("entries", cv, "id=?", arrayOf(e.id.toString()))
                newId = e.id
            }
            // 外された画像のファイルはトランザクション終了後に消す
            val used = imagesOf(db, newId)
            // Names stored before but absent from the new list: old [a, b] and new [b, c] give
            // [a].
            val removed = used.filter { it !in e.images }
            setImages(db, newId, e.images)
            newId to removed
        }
        removedNames.forEach { imageFile(it).delete() }
        newId
    }

    /** 論理削除し、画像ファイルも消す。 */
    suspend fun delete(id: Long) = io {
        // Image names are read before the transaction because their rows are deleted inside it;
        // title and body are blanked while the row stays, so the deletion can still sync by uuid,
        // and the files go only after commit.
        val db = helper.writableDatabase
        val imgs = imagesOf(db, id)
        tx(db) {
            db.update("entries", ContentValues().apply {
                put("deleted", 1); put("title", ""); put("body", "")
                put("updated_at", now()); put("dirty", 1)
            }, "id=?", arrayOf(id.toString()))
            db.delete("images", "entry_id=?", arrayOf(id.toString()))
        }
        imgs.forEach { imageFile(it).delete() }
    }

    // ---------- images ----------

    /** 画像を長辺1920以内のJPEGで保存し（API 28 未満はそのままコピー）、ファイル名を返す。 */
    suspend fun importImage(uri: Uri): String = io {
        // The name joins the current time with a random four-digit number and fits
        // IMAGE_NAME_REGEX.
        val name = "img_${System.currentTimeMillis()}_${(1000..9999).random()}.jpg"
        val out = imageFile(name)
        // From API 28 the image is decoded, downscaled if needed and re-encoded as JPEG; older
        // versions keep the source bytes, whatever their format, under the .jpg name.
        if (Build.VERSION.SDK_INT >= 28) {
            val src = ImageDecoder.createSource(context.contentResolver, uri)
            val bmp = ImageDecoder.decodeBitmap(src) { decoder, info, _ ->
                val maxSide = 1920
                val w = info.size.width; val h = info.size.height
                // Scales the longer side down to 1920 and keeps the ratio: 4000 by 3000 gives
                // scale 0.48 and 1920 by 1440. maxOf(..., 1) stops a very thin image from rounding
                // to zero, and smaller images keep their size.
                if (w > maxSide || h > maxSide) {
                    val scale = maxSide.toFloat() / maxOf(w, h)
                    decoder.setTargetSize(maxOf((w * scale).toInt(), 1), maxOf((h * scale).toInt(), 1))
                }
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
            // Quality 88; the bitmap is recycled once written, since only the file is kept.
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
            bmp.recycle()
        } else {
            // openInputStream may return null, which is turned into an exception for the caller.
            val input = context.contentResolver.openInputStream(uri)
                ?: throw IllegalStateException("画像を開けませんでした")
            input.use { inp -> out.outputStream().use { inp.copyTo(it) } }
        }
        name
    }

    /**
     * Removes files only; rows in the images table that name them are left as they are.
     */
    suspend fun deleteImageFiles(names: List<String>) = io { names.forEach { imageFile(it).delete() } }

    // ---------- import / sync ----------

    /**
     * テキストから読み込んだエントリを保存します。重複（日付・時刻・タイトル・本文が
     * 一致）は除外し、カテゴリ名は一致するものを使い、無ければ作成します。
     * @return 追加した件数 to 重複で除外した件数
     */
    suspend fun importEntries(items: List<TextEntry>): Pair<Int, Int> = io {
        // Runs as one transaction, so an entry insert that throws rolls back every item and every
        // category created before it.
        val db = helper.writableDatabase
        val t = now()
        tx(db) {
            var added = 0; var skipped = 0
            // Maps name to id for live categories; categories created below are added, so later
            // items with the same name reuse them.
            val cats = mutableMapOf<String, Long>()
            db.rawQuery("SELECT id, name FROM categories WHERE deleted=0", null).use { c ->
                while (c.moveToNext()) cats[c.getString(1)] = c.getLong(0)
            }
            for (item in items) {
                // Blank titles become 無題 before the duplicate check, so the check compares what
                // would be stored.
                val title = item.title.trim().ifEmpty { "無題" }
                // Checks live entries, including those inserted earlier in this loop, so repeats
                // within items are skipped too.
                val dup = db.rawQuery(
                    "SELECT 1 FROM entries WHERE deleted=0 AND date=? AND time=? AND title=? AND body=?",
                    arrayOf(item.date, item.time, title, item.body)
                ).use { c -> c.moveToFirst() }
                if (dup) { skipped++; continue }

                // The category name is trimmed and cut to 20 characters; an empty name leaves the
                // entry uncategorized.
                val name = item.category.trim().take(20)
                // Looks up the name, otherwise inserts a category whose color cycles through the
                // palette by the count known so far: with 10 categories the index is 10 % 8 = 2.
                // If that insert throws, the entry is stored uncategorized.
                val catId: Long? = if (name.isEmpty()) null else cats[name]
                    ?: runCatching {
                        db.insertOrThrow("categories", null, ContentValues().apply {
                            put("uuid", newUuid()); put("name", name)
                            put("color", IMPORT_PALETTE[cats.size % IMPORT_PALETTE.size])
                            put("updated_at", t); put("dirty", 1)
                        })
                    }.getOrNull()?.also { cats[name] = it }

                db.insertOrThrow("entries", null, ContentValues().apply {
                    put("uuid", newUuid()); put("date", item.date); put("time", item.time)
                    put("title", title); put("body", item.body)
                    if (catId == null) putNull("category_id") else put("category_id", catId)
                    // Weather is cut to 8 characters, while date and time are stored as given.
                    put("weather", item.weather.take(8))
                    put("created_at", t); put("updated_at", t); put("dirty", 1)
                })
                added++
            }
            added to skipped
        }
    }

    /** 未同期の変更を同期JSONブロックへ。送信した(uuid, updatedAt)も返す。 */
    suspend fun dirtyChanges(): Triple<JSONArray, JSONArray, Map<String, Long>> = io {
        // Collects every dirty row, deleted ones included, so deletions reach the other side;
        // deleted categories go out with an empty name. sent maps c: or e: plus the uuid to the
        // updated_at that was sent, for clearDirty.
        val db = helper.readableDatabase
        val sent = mutableMapOf<String, Long>()
        val cats = JSONArray()
        db.rawQuery("SELECT uuid, name, color, updated_at, deleted FROM categories WHERE dirty=1", null).use { c ->
            while (c.moveToNext()) {
                cats.put(JSONObject().apply {
                    put("uuid", c.getString(0))
                    put("name", if (c.getInt(4) == 1) "" else c.getString(1))
                    put("color", c.getInt(2)); put("updatedAt", c.getLong(3))
                    put("deleted", c.getInt(4) == 1)
                })
                sent["c:${c.getString(0)}"] = c.getLong(3)
            }
        }
        val ents = JSONArray()
        db.rawQuery(
            """SELECT e.id, e.uuid, e.date, e.time, e.title, e.body, c.uuid, e.weather,
                      e.created_at, e.updated_at, e.deleted
               FROM entries e LEFT JOIN categories c ON c.id = e.category_id WHERE e.dirty=1""", null
        ).use { c ->
            while (c.moveToNext()) {
                val del = c.getInt(10) == 1
                // Deleted entries are sent without images, in line with their images rows being
                // removed.
                val imgs = if (del) emptyList() else imagesOf(db, c.getLong(0))
                ents.put(JSONObject().apply {
                    put("uuid", c.getString(1)); put("date", c.getString(2)); put("time", c.getString(3))
                    put("title", c.getString(4)); put("body", c.getString(5))
                    // An entry with no category, or whose category row is missing from the join,
                    // is sent with a JSON null.
                    put("categoryUuid", if (c.isNull(6)) JSONObject.NULL else c.getString(6))
                    put("weather", c.getString(7))
                    put("createdAt", c.getLong(8)); put("updatedAt", c.getLong(9))
                    put("deleted", del); put("images", JSONArray(imgs))
                })
                sent["e:${c.getString(1)}"] = c.getLong(9)
            }
        }
        Triple(cats, ents, sent)
    }

    /** 送信したものが同期途中で編集されていなければ dirty を下ろす。 */
    suspend fun clearDirty(sent: Map<String, Long>) = io {
        // Clears dirty only where updated_at still equals the sent value; an edit made during sync
        // changes updated_at, so that row stays dirty and goes out next time.
        val db = helper.writableDatabase
        tx(db) {
            for ((key, upd) in sent) {
                // The two-character prefix picks the table and is cut off to get the uuid; any key
                // not starting with c: is treated as an entry.
                val table = if (key.startsWith("c:")) "categories" else "entries"
                db.update(table, ContentValues().apply { put("dirty", 0) },
                    "uuid=? AND updated_at=?", arrayOf(key.substring(2), upd.toString()))
            }
        }
    }

    /** 同期先の項目を取り込む。updated_at の新しい方が勝ち（同時刻は既存維持）。 */
    suspend fun applyRemote(cats: JSONArray, ents: JSONArray): Int = io {
        // Categories are applied first and the uuid map is built only afterwards, so entries can
        // point at categories created in the same batch. Remote rows are written with dirty=0 so
        // they are not sent back, changed counts categories and entries together, and a missing
        // uuid or updatedAt throws and rolls back the whole batch.
        val db = helper.writableDatabase
        var changed = 0
        val unlink = mutableListOf<String>()
        tx(db) {
            for (i in 0 until cats.length()) {
                val o = cats.getJSONObject(i)
                val uuid = o.getString("uuid"); val upd = o.getLong("updatedAt")
                val deleted = o.optBoolean("deleted", false)
                val local = db.rawQuery("SELECT id, updated_at FROM categories WHERE uuid=?", arrayOf(uuid))
                    .use { if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null }
                // Equal stamps keep the local row: with local 100, a remote 100 is skipped and a
                // remote 101 overwrites.
                if (local != null && upd <= local.second) continue
                // 表示名は制約対象なので衝突時だけ番号を付けて避ける
                val base = if (deleted) deletedName(uuid) else o.optString("name", "").take(40)
                val cv = ContentValues().apply {
                    put("color", o.optInt("color", 0)); put("updated_at", upd)
                    put("deleted", if (deleted) 1 else 0); put("dirty", 0)
                }
                // Retries on a constraint error with a suffix: n=1 gives name（2）, n=2 gives
                // name（3）. Once the attempt with （21） also fails, the exception leaves the loop
                // and rolls back the batch.
                var n = 0
                while (true) {
                    cv.put("name", if (n == 0) base else "$base（${n + 1}）")
                    try {
                        if (local != null) db.update("categories", cv, "id=?", arrayOf(local.first.toString()))
                        else db.insertOrThrow("categories", null, ContentValues(cv).apply { put("uuid", uuid) })
                        break
                    } catch (ex: SQLiteConstraintException) {
                        if (++n > 20) throw ex // 無限ループを避ける
                    }
                }
                changed++
            }
            // Built after the category pass from live categories only, so an entry naming a
            // deleted or unknown category ends up uncategorized.
            val catIdByUuid = mutableMapOf<String, Long>()
            db.rawQuery("SELECT id, uuid FROM categories WHERE deleted=0", null).use { c ->
                while (c.moveToNext()) catIdByUuid[c.getString(1)] = c.getLong(0)
            }
            for (i in 0 until ents.length()) {
                val o = ents.getJSONObject(i)
                val uuid = o.getString("uuid"); val upd = o.getLong("updatedAt")
                val local = db.rawQuery("SELECT id, updated_at FROM entries WHERE uuid=?", arrayOf(uuid))
                    .use { if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null }
                if (local != null && upd <= local.second) continue
                val deleted = o.optBoolean("deleted", false)
                val catUuid = if (o.isNull("categoryUuid")) null else o.optString("categoryUuid")
                val catId = catUuid?.let { catIdByUuid[it] } // 存在しなければ null
                val imgsJson = o.optJSONArray("images") ?: JSONArray()
                // Names failing IMAGE_NAME_REGEX are dropped before they can be joined to
                // imageDir, and deleted entries get no images.
                val imgs = if (deleted) emptyList() else
                    (0 until imgsJson.length()).map { imgsJson.getString(it) }.filter { IMAGE_NAME_REGEX.matches(it) }
                val cv = ContentValues().apply {
                    // Missing fields get defaults, and date and time are cut to 10 and 5
                    // characters, the lengths of yyyy-MM-dd and HH:mm.
                    put("date", o.optString("date", "1970-01-01").take(10))
                    put("time", o.optString("time", "00:00").take(5))
                    put("title", o.optString("title", "")); put("body", o.optString("body", ""))
                    if (catId == null) putNull("category_id") else put("category_id", catId)
                    put("weather", o.optString("weather", ""))
                    // Without createdAt, the remote updatedAt serves as the creation time.
                    put("created_at", o.optLong("createdAt", upd)); put("updated_at", upd)
                    put("deleted", if (deleted) 1 else 0); put("dirty", 0)
                }
                val id: Long
                if (local != null) {
                    // Files no longer listed are only queued here and deleted after the
                    // transaction commits.
                    unlink += imagesOf(db, local.first).filter { it !in imgs }
                    db.update("entries", cv, "id=?", arrayOf(local.first.toString()))
                    id = local.first
                } else {
                    id = db.insertOrThrow("entries", null, cv.apply { put("uuid", uuid) })
                }
                // Names are recorded whether or not their files exist locally.
                setImages(db, id, imgs)
                changed++
            }
        }
        unlink.forEach { imageFile(it).delete() }
        changed
    }

    /** DBが参照する画像ファイル名の一覧（削除済み日記を除く）。 */
    suspend fun referencedImages(): Set<String> = io {
        // Only images of live entries count.
        helper.readableDatabase.rawQuery(
            "SELECT i.file_name FROM images i JOIN entries e ON e.id = i.entry_id WHERE e.deleted=0", null
        ).use { c -> val s = mutableSetOf<String>(); while (c.moveToNext()) s += c.getString(0); s }
    }

    /** バックアップから全置換で復元する（uuid が一致する既存行は再利用）。 */
    suspend fun restore(cats: List<RestoredCategory>, entries: List<RestoredEntry>, imageSrcDir: File): Unit = io {
        // Inside one transaction, every live category and entry is soft-deleted with stamp t and
        // marked dirty, the images table is emptied, and then backup rows are written by uuid.
        // Restored rows get t + 1, so their stamp is newer than the deletions written in this same
        // call. Image files are reconciled after commit.
        val db = helper.writableDatabase
        val t = now()
        tx(db) {
            val oldCats = db.rawQuery("SELECT id, uuid FROM categories WHERE deleted=0", null).use { c ->
                val l = mutableListOf<Pair<Long, String>>()
                while (c.moveToNext()) l += c.getLong(0) to c.getString(1)
                l
            }
            // 既存カテゴリはdirtyを立てて論理削除（同期先にも削除が伝わる）
            for ((id, uuid) in oldCats) {
                db.update("categories", ContentValues().apply {
                    put("deleted", 1); put("name", deletedName(uuid)); put("updated_at", t); put("dirty", 1)
                }, "id=?", arrayOf(id.toString()))
            }
            // Blanks title and body as delete does; the WHERE leaves entries that were already
            // deleted untouched.
            db.update("entries", ContentValues().apply {
                put("deleted", 1); put("title", ""); put("body", "")
                put("updated_at", t); put("dirty", 1)
            }, "deleted=0", null)
            // Every images row goes, including those of entries deleted earlier; setImages below
            // refills them for restored entries only.
            db.delete("images", null, null)

            val catIdByUuid = mutableMapOf<String, Long>()
            for (c in cats) {
                // The lookup ignores deleted, so a backup category that exists locally, even as a
                // deleted row, is updated in place instead of inserted again.
                val existing = db.rawQuery("SELECT id FROM categories WHERE uuid=?", arrayOf(c.uuid))
                    .use { if (it.moveToFirst()) it.getLong(0) else null }
                val cv = ContentValues().apply {
                    // Backup names are written as given with no suffix retry, so a name clash
                    // throws and rolls back the whole restore.
                    put("name", c.name); put("color", c.color); put("updated_at", t + 1)
                    put("deleted", 0); put("dirty", 1)
                }
                val id = if (existing != null) {
                    db.update("categories", cv, "id=?", arrayOf(existing.toString()))
                    existing
                } else db.insertOrThrow("categories", null, cv.apply { put("uuid", c.uuid) })
                catIdByUuid[c.uuid] = id
            }
            for (e in entries) {
                val existing = db.rawQuery("SELECT id FROM entries WHERE uuid=?", arrayOf(e.uuid))
                    .use { if (it.moveToFirst()) it.getLong(0) else null }
                // A categoryUuid not among the restored categories leaves the entry uncategorized.
                val catId = e.categoryUuid?.let { catIdByUuid[it] }
                val cv = ContentValues().apply {
                    put("date", e.date); put("time", e.time); put("title", e.title); put("body", e.body)
                    if (catId == null) putNull("category_id") else put("category_id", catId)
                    put("weather", e.weather)
                    put("created_at", e.createdAt); put("updated_at", t + 1)
                    put("deleted", 0); put("dirty", 1)
                }
                val id = if (existing != null) {
                    db.update("entries", cv, "id=?", arrayOf(existing.toString())); existing
                } else db.insertOrThrow("entries", null, cv.apply { put("uuid", e.uuid) })
                setImages(db, id, e.images)
            }
        }
        // 画像の全置換：バックアップ内のファイルで補い、どの日記からも使われなくなったものを消す
        imageSrcDir.listFiles()?.forEach { f ->
            if (IMAGE_NAME_REGEX.matches(f.name)) f.copyTo(File(imageDir, f.name), overwrite = true)
        }
        // Read after commit from the whole images table, which now holds exactly the restored
        // entries' images.
        val used = db.rawQuery("SELECT file_name FROM images", null).use { c ->
            val s = mutableSetOf<String>(); while (c.moveToNext()) s += c.getString(0); s
        }
        // Any file in imageDir outside that set is deleted, including files imported but never
        // saved to an entry.
        imageDir.listFiles()?.forEach { if (it.name !in used) it.delete() }
    }
}
