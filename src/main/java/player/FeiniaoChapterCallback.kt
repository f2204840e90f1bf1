/*
 * Pages through an album's track list one request at a time. Each callback enqueues the next
 * request with the same client and accumulates results in activity.pendingPlaylist. finish()
 * resets that shared pending list and hands the whole list to showChapters as page 0.
 */
package player

import android.util.Log
import com.yf.yuji.PlayerActivity
import com.yf.yuji.model.Episode
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 飞鸟听书（喜马拉雅专辑）章节：地址末尾为 /页码/50，页码从1开始，直到 maxPageId，全部获取后一起显示
 */
class FeiniaoChapterCallback(val activity: PlayerActivity, val pageNumber: Int, val link: String, val client: OkHttpClient) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("PlayerActivity", "获取飞鸟听书章节失败: ${e.message}")
        finish()
    }

    override fun onResponse(call: Call, response: Response) {
        // Stays 0 when parsing fails, so the check below always ends the chain after an error.
        var maxPage = 0
        val episodes = try {
            val tracks = JSONObject(response.body?.string() ?: "").getJSONObject("tracks")
            // A missing maxPageId defaults to 1, meaning a single page.
            maxPage = tracks.optInt("maxPageId", 1)
            val list = tracks.getJSONArray("list")
            (0 until list.length()).map {
                val o = list.getJSONObject(it)
                Episode(o.getString("trackId"), link, o.getString("title"), it + 1, o.optLong("duration") * 1000,
                    o.optString("playUrl64").ifEmpty { o.optString("playUrl32") })
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "解析飞鸟听书章节失败: ${e.message}")
            emptyList()
        }
        // Page 0 starts a new accumulation; later pages append to it.
        activity.pendingPlaylist = if (pageNumber == 0) episodes else activity.pendingPlaylist + episodes
        // pageNumber is 0-based while the URL page is 1-based. With maxPage 3, pageNumber 0 and 1
        // request URL pages 2 and 3, and pageNumber 2 finishes.
        if (pageNumber + 1 >= maxPage) {
            finish()
            return
        }
        val url = "http://mobile.ximalaya.com/mobile/others/ca/album/track/$link/true/${pageNumber + 2}/50"
        client.newCall(Request.Builder().url(url).build()).enqueue(FeiniaoChapterCallback(activity, pageNumber + 1, link, client))
    }

    /**
     * Empties pendingPlaylist before showing, so the next chain starts from nothing.
     */
    fun finish() {
        val all = activity.pendingPlaylist
        activity.pendingPlaylist = emptyList()
        activity.showChapters(0, all)
    }
}
