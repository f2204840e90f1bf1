/*
 * Save, load and clear all get the path from cacheFile, so they always agree on it. Save and load
 * catch every exception and only log it, which leaves callers with either a list or null.
 */
package cache

import android.content.Context
import android.util.Log
import com.yf.yuji.model.Episode
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 章节列表缓存：每本书一个 JSON 文件，放在应用缓存目录的 episodes 文件夹下
 */
object EpisodeCacheManager {

    // 书籍ID可能是完整URL，文件名取其哈希值
    private fun cacheFile(context: Context, bookId: String) =
        File(File(context.cacheDir, "episodes"), "${bookId.hashCode()}.json")

    fun saveEpisodeList(context: Context, bookId: String, episodes: List<Episode>) {
        try {
            val array = JSONArray()
            for (e in episodes) {
                // Each Episode becomes an object with these seven keys, and loadEpisodeList reads
                // them back by the same names.
                array.put(JSONObject().put("id", e.id).put("bookId", e.bookId).put("title", e.title)
                    .put("episodeNumber", e.episodeNumber).put("duration", e.duration)
                    .put("audioUrl", e.audioUrl).put("isFree", e.isFree))
            }
            val file = cacheFile(context, bookId)
            // Creates the episodes folder on the first save; writeText then replaces any earlier
            // file for the same book.
            file.parentFile?.mkdirs()
            file.writeText(array.toString())
        } catch (e: Exception) {
            Log.e("EpisodeCacheManager", "保存章节缓存失败: ${e.message}")
        }
    }

    // 没有缓存或读取失败时返回 null
    fun loadEpisodeList(context: Context, bookId: String): List<Episode>? {
        val file = cacheFile(context, bookId)
        if (!file.exists()) return null
        return try {
            val array = JSONArray(file.readText())
            (0 until array.length()).map {
                val o = array.getJSONObject(it)
                // Any missing key except isFree throws, and the catch then returns null, so one
                // bad entry drops the whole list; isFree falls back to true.
                Episode(o.getString("id"), o.getString("bookId"), o.getString("title"),
                    o.getInt("episodeNumber"), o.getLong("duration"), o.getString("audioUrl"),
                    isFree = o.optBoolean("isFree", true))
            }
        } catch (e: Exception) {
            Log.e("EpisodeCacheManager", "读取章节缓存失败: ${e.message}")
            null
        }
    }

    // 刷新章节时清除缓存，下次从网络获取
    fun clearEpisodeList(context: Context, bookId: String) {
        cacheFile(context, bookId).delete()
    }
}
