/*
 * Keeps one row per book in a single SQLite table and maps rows to BookRecord. The database file
 * sits under AppPrefs.rootPath when the storage flag is set; otherwise it goes in the default
 * database directory. This choice is made once, at construction, so AppPrefs must already be
 * initialized. Each save replaces the whole row, keyed by book id.
 */
package r0

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.yf.yuji.model.Episode
import q3.AppPrefs

/**
 * 书籍播放记录（书架、续播进度、收藏、片头片尾）
 */
data class BookRecord(
    val id: String,         // 书籍 ID（链接）
    val title: String,
    val cover: String,
    val source: String,
    val episodeId: String,  // 最后播放的章节
    val progress: Long      // 播放进度（毫秒）
)

/**
 * 播放记录数据库。有全部文件权限时数据库放在昊昊听书文件夹，否则使用内部存储的数据库目录
 */
class ActivityHelper(context: Context, version: Int) : SQLiteOpenHelper(
    context,
    if (AppPrefs.sharedPreferences.getString("存储权限", "false").toBoolean()) AppPrefs.rootPath + DB_NAME else DB_NAME,
    null,
    version
) {
    companion object {
        const val DB_NAME = "play_record.db"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // update_time holds epoch milliseconds and sets the shelf order.
        db.execSQL(
            "CREATE TABLE play_record (id TEXT PRIMARY KEY, title TEXT, cover TEXT, source TEXT, " +
                "episode_id TEXT, progress INTEGER, is_favorite INTEGER, intro INTEGER, outro INTEGER, update_time INTEGER)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Every upgrade discards all records instead of migrating them.
        db.execSQL("DROP TABLE IF EXISTS play_record")
        onCreate(db)
    }

    // 保存播放记录（同一本书只保留一条）
    fun savePlayRecord(
        episode: Episode, title: String, cover: String, source: String, bookId: String,
        progress: Long, isFavorite: Boolean, introDuration: Long, outroDuration: Long
    ) {
        // bookId is the primary key, so CONFLICT_REPLACE deletes the old row and inserts this one.
        // Every column is overwritten, including is_favorite, intro and outro, so callers must
        // pass the current values of all of them.
        val values = ContentValues().apply {
            put("id", bookId)
            put("title", title)
            put("cover", cover)
            put("source", source)
            put("episode_id", episode.id)
            put("progress", progress)
            put("is_favorite", if (isFavorite) 1 else 0)
            put("intro", introDuration)
            put("outro", outroDuration)
            put("update_time", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("play_record", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        Log.d("ActivityHelper", "保存播放记录: $title, 章节=${episode.title}, 进度=$progress")
    }

    // 所有播放记录，最近播放的在前
    fun getPlayRecords(): List<BookRecord> {
        val records = ArrayList<BookRecord>()
        // Newest first by update_time; use closes the cursor, and null text columns other than id
        // become empty strings.
        readableDatabase.query("play_record", null, null, null, null, null, "update_time DESC").use { c ->
            while (c.moveToNext()) {
                records.add(
                    BookRecord(
                        c.getString(c.getColumnIndexOrThrow("id")),
                        c.getString(c.getColumnIndexOrThrow("title")) ?: "",
                        c.getString(c.getColumnIndexOrThrow("cover")) ?: "",
                        c.getString(c.getColumnIndexOrThrow("source")) ?: "",
                        c.getString(c.getColumnIndexOrThrow("episode_id")) ?: "",
                        c.getLong(c.getColumnIndexOrThrow("progress"))
                    )
                )
            }
        }
        return records
    }

    fun isFavorite(bookId: String): Boolean =
        readableDatabase.rawQuery("SELECT is_favorite FROM play_record WHERE id = ?", arrayOf(bookId)).use {
            // A book with no row is not a favorite.
            it.moveToFirst() && it.getInt(0) == 1
        }

    // 片头片尾时长（毫秒），没有记录时为 0
    fun getIntroOutro(bookId: String): Pair<Long, Long> =
        readableDatabase.rawQuery("SELECT intro, outro FROM play_record WHERE id = ?", arrayOf(bookId)).use {
            // With no row for the book, both values default to 0.
            if (it.moveToFirst()) Pair(it.getLong(0), it.getLong(1)) else Pair(0L, 0L)
        }

    // 清空我的书架（删除所有播放记录）
    fun clearPlayRecords() {
        // Deletes all rows but keeps the table.
        writableDatabase.delete("play_record", null, null)
    }

    // 初始化数据库：重建播放记录表
    fun resetDatabase() {
        // Calls onUpgrade directly, so the table is dropped and recreated whatever the version
        // numbers are.
        onUpgrade(writableDatabase, 0, 0)
    }
}
