/*
 * Fetches chapters page by page by chaining one callback per request. Each response adds its
 * episodes to activity.pendingPlaylist, and a full page of 30 queues the next request with a new
 * callback holding pageNumber + 1. A short page, a parse failure (treated as empty) or a network
 * failure ends the chain through finish. finish passes the whole list to showChapters and empties
 * the buffer. Because requests run one after another, the list stays in page order.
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
 * 中文听书章节：每页30集（接口的 page 从1开始），满页时请求下一页，全部获取后一起显示
 */
class ZhongwenChapterCallback(val activity: PlayerActivity, val pageNumber: Int, val link: String, val client: OkHttpClient) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("PlayerActivity", "获取中文听书章节失败: ${e.message}")
        finish()
    }

    override fun onResponse(call: Call, response: Response) {
        val episodes = try {
            parseZhongwenChapters(response.body?.string() ?: "", link)
        } catch (e: Exception) {
            Log.e("PlayerActivity", "解析中文听书章节失败: ${e.message}")
            emptyList()
        }
        // Page 0 replaces the buffer, so episodes left from an earlier load aren't kept.
        activity.pendingPlaylist = if (pageNumber == 0) episodes else activity.pendingPlaylist + episodes
        // If the last page holds exactly 30 episodes, one more request is made; it returns fewer
        // and then finishes.
        if (episodes.size < 30) {
            finish()
            return
        }
        // pageNumber counts from 0 while the API's page counts from 1, so the next page is
        // pageNumber + 2: after pageNumber 0 (page 1) it asks for page 2.
        val url = call.request().url.newBuilder().setQueryParameter("page", "${pageNumber + 2}").build()
        client.newCall(Request.Builder().url(url).build()).enqueue(ZhongwenChapterCallback(activity, pageNumber + 1, link, client))
    }

    fun finish() {
        val all = activity.pendingPlaylist
        activity.pendingPlaylist = emptyList()
        activity.showChapters(0, all)
    }
}

// data.list：每集的 chapterId、chapterName 和音频地址 chapterUrl
fun parseZhongwenChapters(json: String, bookId: String): List<Episode> {
    // A missing data or list field gives an empty list, while malformed JSON throws to the caller.
    val array = JSONObject(json).optJSONObject("data")?.optJSONArray("list") ?: return emptyList()
    return (0 until array.length()).map {
        val o = array.getJSONObject(it)
        // Numbers run 1..n within each page; duration is 0, and optString gives an empty address
        // when chapterUrl is missing.
        Episode(o.getString("chapterId"), bookId, o.getString("chapterName"), it + 1, 0L, o.optString("chapterUrl"))
    }
}
