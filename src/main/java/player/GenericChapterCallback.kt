/*
 * Fetches chapter lists from generic HTML book pages and holds the helpers every chapter callback
 * ends in. Page 0 parses the detail page and stores its pagination links in
 * activity.genericPageUrls. Later pages read those stored links, so page 0 must load first.
 * showChapters merges a page into PlayerManager.episodes on the UI thread through
 * mergePlaylistsInOrder. parseHtmlChapters and parsePageUrls pick links by their visible text.
 */
package player

import android.util.Log
import cache.EpisodeCacheManager
import android.view.View
import android.widget.Toast
import com.yf.yuji.PlayerActivity
import com.yf.yuji.model.Episode
import n3.PlayerManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.jsoup.Jsoup
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * 其他网站的章节列表：第一页取书籍详情页上的章节链接，并记下分页链接（genericPageUrls），
 * 后续页从对应的分页链接获取
 */
class GenericChapterCallback(val activity: PlayerActivity, val link: String, val pageNumber: Int) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("PlayerActivity", "获取书籍详情页面失败: ${e.message}")
        activity.showChapters(pageNumber, emptyList())
    }

    override fun onResponse(call: Call, response: Response) {
        val html = response.body?.string() ?: ""
        if (pageNumber == 0) {
            activity.genericPageUrls = parsePageUrls(html, link)
            activity.showChapters(0, parseHtmlChapters(html, link, link))
        } else {
            // An index past the stored links yields an empty URL, which skips the fetch and
            // produces an empty list.
            val pageUrl = activity.genericPageUrls.getOrNull(pageNumber) ?: ""
            // fetchPageSource blocks, and here it runs on the callback thread.
            val page = if (pageUrl.isEmpty()) "" else PlayerActivity.fetchPageSource(pageUrl)
            activity.showChapters(pageNumber, parseHtmlChapters(page, pageUrl, link))
        }
    }
}

// 章节链接：文字形如"第12集"、"第三章"
val CHAPTER_TEXT = Regex("第\\s*[0-9零一二三四五六七八九十百千]+\\s*[集章回话节]")
// 分页（播放列表）链接：文字形如"1-50"
val PAGE_TEXT = Regex("^\\d+\\s*-\\s*\\d+$")

// 解析网页中的章节链接：音频地址取链接的 data-src，没有时为链接地址
fun parseHtmlChapters(html: String, pageUrl: String, bookId: String): List<Episode> {
    // Empty HTML returns early, so a skipped page fetch never reaches Jsoup.
    if (html.isEmpty()) return emptyList()
    // Parsing with pageUrl as the base lets absUrl resolve relative hrefs; an unresolvable href
    // gives an empty id.
    return Jsoup.parse(html, pageUrl).select("a[href]")
        .filter { CHAPTER_TEXT.containsMatchIn(it.text()) }
        .mapIndexed { i, a ->
            val url = a.absUrl("href")
            // Indices are 1-based and counted before duplicates are dropped, so they can have
            // gaps. Example: links 第1集, 第1集, 第2集, where the first two share an href, keep indices
            // 1 and 3.
            Episode(url, bookId, a.text().trim(), i + 1, 0L, a.absUrl("data-src").ifEmpty { url })
        }
        .distinctBy { it.id }
}

// 解析网页中的分页链接
fun parsePageUrls(html: String, pageUrl: String): List<String> =
    Jsoup.parse(html, pageUrl).select("a[href]")
        .filter { PAGE_TEXT.matches(it.text().trim()) }
        .map { it.absUrl("href") }
        .distinct()

/**
 * 在主线程显示获取到的章节：第一页替换章节列表，后续页追加到已有章节之后。
 * 没有获取到章节而已有章节时保留原列表（并写回缓存）并提示没有最新章节
 */
fun PlayerActivity.showChapters(pageNumber: Int, episodes: List<Episode>) = runOnUiThread {
    loadingDialog?.dismiss()
    loadingDialog = null
    binding.progressBar.visibility = View.GONE
    // An empty result counts as "no new chapters" only when a list is already shown. The current
    // list is then rewritten to the cache under the intent's book_id.
    if (episodes.isEmpty() && PlayerManager.episodes.isNotEmpty()) {
        EpisodeCacheManager.saveEpisodeList(this, intent.getStringExtra("book_id") ?: "", PlayerManager.episodes.toList())
        Toast.makeText(this, "没有最新章节", Toast.LENGTH_SHORT).show()
        return@runOnUiThread
    }
    // Page 0 replaces the list. For a later page, the current list goes in slot 0 and the new
    // episodes go in their page slot, so the merge sees the existing chapters ahead of the new
    // ones.
    val results = ConcurrentHashMap<Int, List<Episode>>()
    if (pageNumber > 0) results[0] = PlayerManager.episodes.toList()
    results[pageNumber] = episodes
    // Counts loaded pages from 1; page 0 sets it to 1.
    loadedPages = pageNumber + 1
    mergePlaylistsInOrder(results)
    playlistDialog?.refresh()
}
