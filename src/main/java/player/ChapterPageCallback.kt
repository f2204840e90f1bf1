/*
 * Turns one chapter-page response into episodes and hands them to showChapters with this
 * callback's page number. The request host picks the parser: either video-detail JSON, where each
 * part becomes an episode, or an HTML book page. Any parse exception becomes an empty list, which
 * showChapters treats as no new chapters.
 */
package player

import android.util.Log
import com.yf.yuji.PlayerActivity
import com.yf.yuji.model.Episode
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 哔哩哔哩（视频详情接口，每个分P一集）和爱听书网（书籍详情页，后续页取页面上的分页链接）的章节列表
 */
class ChapterPageCallback(val activity: PlayerActivity, val pageNumber: Int, val link: String) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("PlayerActivity", "获取章节列表失败: ${e.message}")
        activity.showChapters(pageNumber, emptyList())
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string() ?: ""
        val episodes = try {
            if (call.request().url.host.contains("bilibili")) parseBilibili(body) else parseTingshuwang(body)
        } catch (e: Exception) {
            Log.e("PlayerActivity", "解析章节列表失败: ${e.message}")
            emptyList()
        }
        activity.showChapters(pageNumber, episodes)
    }

    // data.View.pages：每个分P的 cid、标题和时长（秒），播放地址取播放接口 durl 的第一个
    fun parseBilibili(json: String): List<Episode> {
        // All parts arrive in one response, so only page 0 yields episodes.
        if (pageNumber > 0) return emptyList()
        val view = JSONObject(json).getJSONObject("data").getJSONObject("View")
        // Falls back to link when the JSON has no bvid.
        val bvid = view.optString("bvid", link)
        val pages = view.getJSONArray("pages")
        return (0 until pages.length()).map {
            val p = pages.getJSONObject(it)
            val cid = p.getString("cid")
            // One blocking request per part runs on the callback thread, so total time grows with
            // the number of parts.
            val play = PlayerActivity.fetchPageSource("https://api.bilibili.com/x/player/playurl?bvid=$bvid&cid=$cid")
            // A part whose play URL cannot be read still gets an episode, with an empty audioUrl.
            val audioUrl = try {
                JSONObject(play).getJSONObject("data").getJSONArray("durl").getJSONObject(0).getString("url")
            } catch (e: Exception) {
                ""
            }
            // Duration arrives in seconds and is stored in milliseconds, so 125 becomes 125000.
            // The episode index is 1-based.
            Episode(cid, link, p.optString("part"), it + 1, p.optLong("duration") * 1000, audioUrl)
        }
    }

    fun parseTingshuwang(html: String): List<Episode> {
        // Page 0 parses the detail page itself, and link serves as both the base URL and the book
        // id.
        if (pageNumber == 0) return parseHtmlChapters(html, link, link)
        // Later pages pick the pagination link at pageNumber. For pageNumber 2, three links fetch
        // the third one, while two links return empty.
        val pageUrl = parsePageUrls(html, link).getOrNull(pageNumber) ?: return emptyList()
        return parseHtmlChapters(PlayerActivity.fetchPageSource(pageUrl), pageUrl, link)
    }
}
