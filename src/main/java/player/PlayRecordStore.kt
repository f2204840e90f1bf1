/*
 * Stores play records in SharedPreferences as a single JSON array string under records. Every save
 * reloads the array, rebuilds it and rewrites it whole.
 */
package player

import android.content.Context
import com.yf.yuji.model.PlayRecord
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地、网盘文件的播放记录，以 JSON 保存在 play_records 中，最近播放的在前
 */
object PlayRecordStore {
    private fun prefs(context: Context) = context.getSharedPreferences("play_records", Context.MODE_PRIVATE)

    fun load(context: Context): List<PlayRecord> {
        // A missing key reads as an empty array.
        val array = JSONArray(prefs(context).getString("records", "[]") ?: "[]")
        return (0 until array.length()).map {
            val o = array.getJSONObject(it)
            PlayRecord(
                id = o.optString("id"),
                path = o.optString("path"),
                source = PlayRecord.Source.valueOf(o.optString("source", "LOCAL")),
                fileName = o.optString("fileName"),
                directoryName = o.optString("directoryName"),
                playTime = o.optLong("playTime"),
                driveId = o.optString("driveId"),
                fullPathLabel = o.optString("fullPathLabel")
            )
        }
    }

    // 保存记录，同一 id 的旧记录被替换
    fun save(context: Context, record: PlayRecord) {
        val array = JSONArray()
        (listOf(record) + load(context).filter { it.id != record.id }).forEach {
            array.put(
                JSONObject()
                    .put("id", it.id).put("path", it.path).put("source", it.source.name)
                    .put("fileName", it.fileName).put("directoryName", it.directoryName)
                    .put("playTime", it.playTime).put("driveId", it.driveId)
                    .put("fullPathLabel", it.fullPathLabel)
            )
        }
        // apply commits to memory at once and writes to disk in the background, so an immediate
        // load already sees the new array.
        prefs(context).edit().putString("records", array.toString()).apply()
    }
}
