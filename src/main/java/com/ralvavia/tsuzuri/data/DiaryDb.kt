/*
 * Creates and upgrades the SQLite schema for categories, entries and images at version 2. A fresh
 * install goes through onCreate, which builds every table and index and seeds the default
 * categories. A database at version 1 goes through onUpgrade into migrateTo2, which adds the uuid,
 * deleted and dirty columns, fills in uuids row by row and only then adds the unique uuid indexes.
 * onConfigure turns on foreign keys for each connection, so the ON DELETE rules on entries and
 * images take effect.
 */
package com.ralvavia.tsuzuri.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/**
 * 端末内ストレージ（SQLite）。
 */
class DiaryDb(context: Context) : SQLiteOpenHelper(context, "tsuzuri.db", null, 2) {

    /**
     * SQLite leaves foreign keys off for each connection by default, so without this line deleting
     * an entry would not cascade to its images, and deleting a category would not null
     * category_id.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE categories(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                uuid TEXT NOT NULL,
                name TEXT NOT NULL,
                color INTEGER NOT NULL,
                updated_at INTEGER NOT NULL DEFAULT 0,
                deleted INTEGER NOT NULL DEFAULT 0,
                dirty INTEGER NOT NULL DEFAULT 0)"""
        )
        // Because of this unique index, inserting a second category with the same uuid makes
        // insertOrThrow throw.
        db.execSQL("CREATE UNIQUE INDEX idx_categories_uuid ON categories(uuid)")
        db.execSQL(
            """CREATE TABLE entries(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                uuid TEXT NOT NULL,
                date TEXT NOT NULL,
                time TEXT NOT NULL,
                title TEXT NOT NULL,
                body TEXT NOT NULL,
                category_id INTEGER REFERENCES categories(id) ON DELETE SET NULL,
                weather TEXT NOT NULL DEFAULT '',
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                deleted INTEGER NOT NULL DEFAULT 0,
                dirty INTEGER NOT NULL DEFAULT 1)"""
        )
        db.execSQL("CREATE INDEX idx_entries_date ON entries(date)")
        db.execSQL("CREATE UNIQUE INDEX idx_entries_uuid ON entries(uuid)")
        db.execSQL(
            """CREATE TABLE images(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                entry_id INTEGER NOT NULL REFERENCES entries(id) ON DELETE CASCADE,
                file_name TEXT NOT NULL,
                sort INTEGER NOT NULL)"""
        )
        db.execSQL("CREATE INDEX idx_images_entry ON images(entry_id)")
        // Each DEFAULT_CATEGORIES item is read as (uuid, name, color). Seeded rows get updated_at
        // 0 and dirty 0, the same values migrateTo2 gives a row that matches a default.
        for ((uuid, name, color) in DEFAULT_CATEGORIES) {
            db.insertOrThrow("categories", null, ContentValues().apply {
                put("uuid", uuid); put("name", name); put("color", color)
                put("updated_at", 0); put("dirty", 0)
            })
        }
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so an exception in migrateTo2 rolls back
     * the whole upgrade.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) migrateTo2(db)
    }

    private fun migrateTo2(db: SQLiteDatabase) {
        val now = System.currentTimeMillis()
        // This column is added without NOT NULL because SQLite needs a non-null default to add a
        // NOT NULL column. The migrated column therefore stays nullable, unlike the one onCreate
        // creates.
        db.execSQL("ALTER TABLE categories ADD COLUMN uuid TEXT")
        db.execSQL("ALTER TABLE categories ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE categories ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE categories ADD COLUMN dirty INTEGER NOT NULL DEFAULT 0")
        db.rawQuery("SELECT id, name, color FROM categories", null).use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val name = c.getString(1)
                val color = c.getInt(2)
                // A default is matched only when both name and color are equal. Example: a row
                // still named and colored like a default gets that default's fixed uuid and clean
                // state. A row that was renamed or recolored gets a random uuid, updated_at set to
                // now, and dirty 1.
                val def = DEFAULT_CATEGORIES.firstOrNull { it.second == name && it.third == color }
                db.update("categories", ContentValues().apply {
                    if (def != null) {
                        put("uuid", def.first); put("updated_at", 0); put("dirty", 0)
                    } else {
                        put("uuid", UUID.randomUUID().toString())
                        put("updated_at", now); put("dirty", 1)
                    }
                }, "id=?", arrayOf(id.toString()))
            }
        }
        // Built only after the loop has given every existing row a uuid.
        db.execSQL("CREATE UNIQUE INDEX idx_categories_uuid ON categories(uuid)")
        db.execSQL("ALTER TABLE entries ADD COLUMN uuid TEXT")
        db.execSQL("ALTER TABLE entries ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0")
        // Because dirty defaults to 1, every existing entry is marked dirty, whereas among
        // categories only the rows that match no default are.
        db.execSQL("ALTER TABLE entries ADD COLUMN dirty INTEGER NOT NULL DEFAULT 1")
        db.rawQuery("SELECT id FROM entries", null).use { c ->
            while (c.moveToNext()) {
                // Entries are never matched to anything, so each one gets a fresh random uuid.
                db.update("entries", ContentValues().apply {
                    put("uuid", UUID.randomUUID().toString())
                }, "id=?", arrayOf(c.getLong(0).toString()))
            }
        }
        db.execSQL("CREATE UNIQUE INDEX idx_entries_uuid ON entries(uuid)")
    }
}
