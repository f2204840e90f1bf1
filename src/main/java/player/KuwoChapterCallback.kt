/*
 * Chains requests for an album's chapter pages. Each callback enqueues the next one with the same
 * client and pn raised by one. Pages accumulate in activity.pendingPlaylist, and finish() delivers
 * the total to showChapters as page 0. parseKuwoChapters also serves LoadMoreCallback.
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
 * 迷你听书（酷我专辑）章节：每页50集，满页时用同一个 client 请求下一页，
 * 各页先存入 pendingPlaylist，全部获取后一起显示
 */
class KuwoChapterCallback(val activity: PlayerActivity, val pageNumber: Int, val link: String, val client: OkHttpClient) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("PlayerActivity", "获取迷你听书章节失败: ${e.message}")
        finish()
    }

    override fun onResponse(call: Call, response: Response) {
        val episodes = try {
            parseKuwoChapters(response.body?.string() ?: "", link)
        } catch (e: Exception) {
            Log.e("PlayerActivity", "解析迷你听书章节失败: ${e.message}")
            emptyList()
        }
        activity.pendingPlaylist = if (pageNumber == 0) episodes else activity.pendingPlaylist + episodes
        // A short page ends the chain, so 120 chapters arrive as 50, 50 and 20, and the third
        // response finishes. An exact multiple of 50 costs one extra request that returns an empty
        // page. A failed parse also ends the chain.
        if (episodes.size < 50) {
            finish()
            return
        }
        // Rewrites only pn on the original request URL, so other query parameters carry over. The
        // new pn equals the next pageNumber.
        val url = call.request().url.newBuilder().setQueryParameter("pn", "${pageNumber + 1}").build()
        client.newCall(Request.Builder().url(url).build()).enqueue(KuwoChapterCallback(activity, pageNumber + 1, link, client))
    }

    fun finish() {
        val all = activity.pendingPlaylist
        activity.pendingPlaylist = emptyList()
        activity.showChapters(0, all)
    }
}

// musiclist：每首的 id、名称和时长（秒）
fun parseKuwoChapters(json: String, bookId: String): List<Episode> {
    // A response without musiclist yields an empty list instead of an exception.
    val array = JSONObject(json).optJSONArray("musiclist") ?: return emptyList()
    return (0 until array.length()).map {
        val o = array.getJSONObject(it)
        // audioUrl is left empty here; KuwoPlayTask resolves it through kuwoPlayUrl at play time.
        Episode(o.getString("id"), bookId, o.getString("name"), it + 1, o.optLong("duration") * 1000, "")
    }
}
