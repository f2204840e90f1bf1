/*
 * Handles a fetched HTML page by type code. Only code 4 is acted on; any other code reads the body
 * and then does nothing. The page URL is taken from the request itself, so relative links resolve
 * against the page that was actually fetched.
 */
package network

import android.util.Log
import com.yf.yuji.PlayerActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import player.parseHtmlChapters
import player.parsePageUrls
import player.showChapters
import java.io.IOException

/**
 * 网页源码回调，按编号处理：
 * 4 完结听书书籍详情页：页面上的各播放列表（"1-50"这样的链接）并行获取后按序合并，没有播放列表时取本页章节
 */
class HtmlPageCallback(val activity: PlayerActivity, val type: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("PlayerActivity", "获取网页源码失败: ${e.message}")
        // Page 0 with an empty list keeps any chapters already shown; otherwise the list stays
        // empty.
        activity.showChapters(0, emptyList())
    }

    override fun onResponse(call: Call, response: Response) {
        val html = response.body?.string() ?: ""
        val url = call.request().url.toString()
        when (type) {
            4 -> {
                val playlistUrls = ArrayList(parsePageUrls(html, url))
                // With no playlist links, the page itself holds the chapters, and bookId becomes
                // each episode's book id.
                if (playlistUrls.isEmpty()) {
                    activity.showChapters(0, parseHtmlChapters(html, url, activity.bookId))
                } else {
                    activity.fetchAllPlaylistsParallel(playlistUrls)
                }
            }
        }
    }
}
