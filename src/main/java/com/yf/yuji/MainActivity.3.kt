package com.yf.yuji

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.yf.yuji.adapter.AudioBookAdapter
import com.yf.yuji.adapter.CategoryAdapter
import com.yf.yuji.databinding.ActivityMainBinding
import com.yf.yuji.model.AudioBook
import java.util.ArrayList
import org.json.JSONObject
import org.jsoup.Jsoup
import util.AppPrefs

class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    lateinit var categoryAdapter: CategoryAdapter
    /**
     * 1 means the next parse replaces the list; any larger value means the parse appends to
     * audioBookList.
     */
    var currentPage = 1
    lateinit var audioBookAdapter: AudioBookAdapter
    /**
     * Holds every book shown so far across pages. It is replaced, not mutated, after each parse.
     */
    var audioBookList = ArrayList<AudioBook>()
    var currentSite: String = ""
    var currentHomePage: String = ""
    /**
     * A JSON object with the lbsz, lbtp, lblj, lbmc and lbzt entries, read only by the
     * parser-driven path. It must be non-empty for that path to run.
     */
    var currentParser: String = ""
    var baseUrl: String = ""

    // 将抓取到的网页源码解析为有声书列表，并刷新界面
    fun handlePageSource(requestId: Int, pageSource: String) {
        // This method changes views directly, so on Android it must be called on the main thread.
        try {
            Log.d("MainActivity", "开始处理网页源码: 请求ID=" + requestId.toString() + ", 内容长度=" + pageSource.length.toString() + ", 错误信息=")
            val list = ArrayList<AudioBook>()
            // Page 1 starts from an empty list and so replaces the current results. Later pages
            // copy the existing books first, so new items are appended after them.
            if (currentPage > 1) {
                list.addAll(audioBookList)
            }
            // A requestId outside 0..4 adds nothing. On page 1 the list is then cleared and the
            // header is shown.
            when (requestId) {
                0 -> {
                    // 处理酷我畅听数据
                    Log.d("MainActivity", "处理酷我畅听数据")
                    try {
                        val rootJSONObject = JSONObject(pageSource)
                        // A missing "data" object or array returns from handlePageSource itself,
                        // not just this branch, so the adapter, the progress bar and the header
                        // are all left unchanged.
                        val dataJSONObject = rootJSONObject.optJSONObject("data") ?: return
                        val dataArray = dataJSONObject.optJSONArray("data") ?: return
                        Log.d("MainActivity", "酷我畅听数据数组长度: " + dataArray.length().toString())
                        for (i in 0 until dataArray.length()) {
                            val bookObject = dataArray.optJSONObject(i)
                            if (bookObject != null) {
                                val title = bookObject.optString("albumName", "")
                                val cover = bookObject.optString("coverImg", "")
                                val url = bookObject.optString("albumId", "")
                                val finished = bookObject.optString("finished", "")
                                val totalSongs = bookObject.optString("songTotal", "")

                                // The category comes from the adapter's current selection at parse
                                // time, or "" when nothing is selected.
                                val category = categoryAdapter.getSelected()?.name ?: ""
                                val isFinished = finished == "0" || finished == "1"
                                // 书名和链接不为空时才添加
                                if (title.length > 0 && url.length > 0) {
                                    // isFinished is true only for "1"; "0" and any other value
                                    // give false.
                                    val audioBook = AudioBook(
                                        url = url,
                                        title = title,
                                        author = "",
                                        cover = cover,
                                        category = category,
                                        totalSongs = totalSongs.toIntOrNull() ?: 0,
                                        isFinished = finished == "1",
                                        site = currentSite
                                    )
                                    list.add(audioBook)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "解析酷我畅听数据失败: " + e.message)
                    }
                }
                1 -> {
                    // 处理免费听书数据
                    Log.d("MainActivity", "处理免费听书数据")
                    try {
                        val rootJSONObject = JSONObject(pageSource)
                        val dataJSONObject = rootJSONObject.optJSONObject("data") ?: return
                        val dataArray = dataJSONObject.optJSONArray("collectsarray") ?: return
                        Log.d("MainActivity", "免费听书数据数组长度: " + dataArray.length().toString())
                        for (i in 0 until dataArray.length()) {
                            val bookObject = dataArray.optJSONObject(i)
                            if (bookObject != null) {
                                val bookName = bookObject.optString("bookname", "")
                                val bookPic = bookObject.optString("bookpic", "")
                                val bookUrl = bookObject.optString("bookid", "")
                                val announcer = bookObject.optString("announcer", "")

                                val description = bookObject.optString("profile", "")
                                // 书名和链接不为空时才添加
                                if (bookName.length > 0 && bookUrl.length > 0) {
                                    // The profile text is stored in the category field for this
                                    // source.
                                    val audioBook = AudioBook(
                                        url = bookUrl,
                                        title = bookName,
                                        author = announcer,
                                        cover = bookPic,
                                        category = description,
                                        totalSongs = 0,
                                        isFinished = false,
                                        site = currentSite
                                    )
                                    list.add(audioBook)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "解析免费听书数据失败: " + e.message)
                    }
                }
                2 -> {
                    // 处理其他网站数据
                    Log.d("MainActivity", "处理其他网站数据")
                    try {
                        // The branch is chosen by a substring of currentSite, not by requestId
                        // alone. Every other site name falls through to the parser-driven path.
                        if (currentSite.contains("完结听书")) {
                            // 处理完结听书数据
                            Log.d("MainActivity", "处理完结听书数据")
                            val doc = Jsoup.parse(pageSource)
                            // 查找div.thumbs-b元素
                            val elements = doc.select("div.thumbs-b")
                            Log.d("MainActivity", "完结听书数据项数量: " + elements.size)

                            val category = categoryAdapter.getSelected()?.name ?: ""

                            for ((index, element) in elements.withIndex()) {
                                Log.d("MainActivity", "处理第" + index + "个书籍元素: " + element.tagName() + " " + element.className())
                                // 提取链接
                                val aElement = element.selectFirst("a.thumbs-back")
                                if (aElement != null) {
                                    val url = aElement.attr("href")?.trim() ?: ""
                                    Log.d("MainActivity", "提取的链接: " + url)
                                    // 提取图片路径
                                    val cover = aElement.attr("data-src")?.trim() ?: ""
                                    Log.d("MainActivity", "提取的图片路径: " + cover)
                                    // 提取书名和副标
                                    // 尝试获取更完整的标题
                                    val titleElement = doc.selectFirst("h2.entry-title a[href='" + url + "']")
                                    val fullTitle = titleElement?.text()?.trim() ?: ""
                                    Log.d("MainActivity", "提取的完整标题: " + fullTitle)

                                    var title = fullTitle
                                    var subtitle = ""
                                    // Only the first and last pieces are kept. For example, "A | B
                                    // | C" gives title "A" and subtitle "C", and "B" is discarded.
                                    if (fullTitle.contains("|")) {
                                        val parts = fullTitle.split("|")
                                        title = parts[0].trim()
                                        subtitle = parts.lastOrNull()?.trim() ?: ""
                                        Log.d("MainActivity", "提取的主书名: " + title + ", 副标: " + subtitle)
                                    } else {
                                        Log.d("MainActivity", "提取的书名: " + title)
                                    }

                                    // 繁体转简体处理
                                    val displayTitle = AppPrefs.toSimplified(title)
                                    val displaySubtitle = AppPrefs.toSimplified(subtitle)
                                    Log.d("MainActivity", "繁体转简体后: 书名=" + displayTitle + ", 副标=" + displaySubtitle)

                                    val fullUrl = url
                                    Log.d("MainActivity", "完整链接: " + fullUrl)
                                    val fullCover = cover
                                    Log.d("MainActivity", "完整图片URL: " + fullCover)

                                    // 书名、链接和封面都不为空时才添加
                                    if (displayTitle.length > 0 && fullUrl.length > 0 && fullCover.length > 0) {
                                        Log.d("MainActivity", "添加书籍: " + displayTitle + ", 封面: " + fullCover)
                                        val audioBook = AudioBook(
                                            url = fullUrl,
                                            title = displayTitle,
                                            author = displaySubtitle,
                                            cover = fullCover,
                                            category = "",
                                            totalSongs = 0,
                                            isFinished = true,
                                            site = currentSite
                                        )
                                        list.add(audioBook)
                                    }
                                }
                            }
                        } else {
                            // Pipes are stripped from the page because "|" is the separator passed
                            // to extractMatches and used by split below. A pipe left in the
                            // content would break one item into several.
                            val cleanedPageSource = pageSource.replace("|", "")
                            // Returning here leaves the list and every view unchanged, including
                            // the visible progress bar. An empty parser never reaches the UI
                            // update below.
                            if (currentParser.length == 0) {
                                Log.e("MainActivity", "当前解析为空，无法处理其他网站数据")
                                return
                            }
                            // currentParser must be a JSON object. A malformed value throws here
                            // and is caught below, so the UI still updates with only the earlier
                            // pages.
                            val rootObject = JSONObject(currentParser)
                            val secretKey = rootObject.optString("lbsz", "")
                            val picKey = rootObject.optString("lbtp", "")
                            val urlKey = rootObject.optString("lblj", "")
                            val titleKey = rootObject.optString("lbmc", "")
                            val statusKey = rootObject.optString("lbzt", "")

                            // A null decrypt result becomes "", and that empty pattern is what
                            // gets handed to extractMatches.
                            val decryptedContent =
                                AppPrefs.decrypt(secretKey, "123") ?: ""
                            // The split always yields at least one element. For example, "" gives
                            // [""], and "a|b|" gives ["a", "b", ""]. The empty entries are skipped
                            // by the length check in the loop.
                            val dataItems =
                                AppPrefs.extractMatches(
                                    cleanedPageSource,
                                    decryptedContent,
                                    "|"
                                ).split("|")
                            Log.d("MainActivity", "其他网站数据项数量: " + dataItems.size)

                            val category =
                                categoryAdapter.getSelected()?.name
                                    ?: ""

                            for (item in dataItems) {
                                // 跳过空项
                                if (item.length > 0) {
                                    val decryptedTitle = AppPrefs.decrypt(titleKey, "123") ?: ""
                                    val title = AppPrefs.extractMatches(item, decryptedTitle, "|")

                                    val decryptedPic = AppPrefs.decrypt(picKey, "123") ?: ""
                                    val cover = AppPrefs.extractMatches(item, decryptedPic, "|")

                                    val decryptedUrl = AppPrefs.decrypt(urlKey, "123") ?: ""
                                    val url = AppPrefs.extractMatches(item, decryptedUrl, "|")

                                    val decodedStatus = AppPrefs.decrypt(statusKey, "123") ?: ""
                                    val status = AppPrefs.extractMatches(item, decodedStatus, "|")

                                    var processedCover = cover
                                    var processedUrl = url
                                    if (!url.startsWith("http")) {
                                        if (currentSite.contains("地方电台")) {
                                            processedUrl = (baseUrl + url).replace("radios", "channels")
                                        } else {
                                            processedUrl = baseUrl + url
                                        }
                                    }

                                    // The cover is not checked for emptiness. An empty cover
                                    // becomes "https:" or baseUrl, depending on the site branch.
                                    if (!cover.startsWith("http")) {
                                        if (currentSite.contains("分类电台") || currentSite.contains("地方电台")) {
                                            processedCover = "https:" + cover
                                        } else if (currentSite.contains("天哲听书") || currentSite.contains("评书大全")) {
                                            processedCover = "https://supcache.miancp.com/data/hhts.hhapp.top/app/hhts/le.png"
                                        } else if (currentSite.contains("爱音听书")) {
                                            processedCover = "https:" + cover
                                        } else {
                                            processedCover = baseUrl + cover
                                        }
                                    } else {
                                        // For 云倩听书, absolute cover URLs are passed through the
                                        // images.weserv.nl proxy. Relative ones never are.
                                        if (currentSite.contains("云倩听书")) {
                                            processedCover = "https://images.weserv.nl/?url=" + cover
                                        }
                                    }
                                    // 书名和链接不为空时才添加
                                    if (title.length > 0 && processedUrl.length > 0) {
                                        val audioBook = AudioBook(
                                            url = processedUrl,
                                            title = title,
                                            author = "",
                                            cover = processedCover,
                                            category = category,
                                            totalSongs = 0,
                                            isFinished = false,
                                            site = currentSite
                                        )
                                        list.add(audioBook)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "解析其他网站数据失败: " + e.message)
                    }
                }
                3 -> {
                    // 处理中文听书章节列表数据
                    Log.d("MainActivity", "处理中文听书章节列表数据")
                    try {
                        val rootJSONObject = JSONObject(pageSource)
                        val dataJSONObject = rootJSONObject.optJSONObject("data") ?: return
                        val listArray = dataJSONObject.optJSONArray("list") ?: return
                        Log.d("MainActivity", "中文听书章节列表数据数组长度: " + listArray.length().toString())
                        val category = categoryAdapter.getSelected()?.name ?: ""
                        for (i in 0 until listArray.length()) {
                            val chapterObject = listArray.optJSONObject(i)
                            if (chapterObject != null) {
                                val chapterName = chapterObject.optString("chapterName", "")
                                val coverUrl = chapterObject.optString("coverUrl", "")
                                val chapterUrl = chapterObject.optString("chapterId", "")
                                // 章节名不为空时才添加
                                if (chapterName.length > 0) {
                                    val audioBook = AudioBook(
                                        url = chapterUrl,
                                        title = chapterName,
                                        author = "",
                                        cover = coverUrl,
                                        category = category,
                                        totalSongs = 0,
                                        isFinished = false,
                                        site = currentSite
                                    )
                                    list.add(audioBook)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "解析中文听书章节列表数据失败: " + e.message)
                    }
                }
                4 -> {
                    // 处理中文听书书籍列表数据
                    Log.d("MainActivity", "处理中文听书书籍列表数据")
                    try {
                        val rootJSONObject = JSONObject(pageSource)
                        val dataJSONObject = rootJSONObject.optJSONObject("data") ?: return
                        val listArray = dataJSONObject.optJSONArray("list") ?: return
                        Log.d("MainActivity", "中文听书书籍列表数据数组长度: " + listArray.length().toString())
                        val category = categoryAdapter.getSelected()?.name ?: ""
                        for (i in 0 until listArray.length()) {
                            val bookObject = listArray.optJSONObject(i)
                            if (bookObject != null) {
                                val bookTitle = bookObject.optString("bookTitle", "")
                                val bookImage = bookObject.optString("bookImage", "")
                                val bookUrl = bookObject.optString("id", "")
                                val bookAuthor = bookObject.optString("bookAnchor", "")
                                val bookDesc = bookObject.optString("bookDesc", "")
                                val bookUpdateStatus = bookObject.optString("bookUpdateStatus", "")
                                val isFinished = bookUpdateStatus == "1" || bookUpdateStatus == "2"
                                // 书名和链接不为空时才添加
                                if (bookTitle.length > 0 && bookUrl.length > 0) {
                                    // Only "1" marks the book as finished; "2" gives false here.
                                    val audioBook = AudioBook(
                                        url = bookUrl,
                                        title = bookTitle,
                                        author = bookAuthor,
                                        cover = bookImage,
                                        category = category,
                                        totalSongs = 0,
                                        isFinished = bookUpdateStatus == "1",
                                        site = currentSite
                                    )
                                    list.add(audioBook)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "解析中文听书书籍列表数据失败: " + e.message)
                    }
                }
            }

            // 更新列表
            Log.d("MainActivity", "更新有声书列表，共 " + list.size + " 本书")
            // The adapter receives the list before audioBookList is reassigned. Both then point to
            // the same list, which the next page will copy and extend.
            audioBookAdapter.books = list
            audioBookAdapter.notifyDataSetChanged()
            audioBookList = list

            Log.d("MainActivity", "处理网页源码完成，共添加 " + list.size + " 本书")

            // 隐藏进度条
            binding.listProgress.visibility = View.GONE

            binding.toolbarContainer.visibility = View.GONE

            // 如果列表为空，显示header，否则隐藏header
            if (list.isEmpty()) {
                binding.headerContainer.visibility = View.VISIBLE
            } else {
                binding.headerContainer.visibility = View.GONE
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "处理网页源码失败: " + e.message)

            binding.listProgress.visibility = View.GONE

            binding.toolbarContainer.visibility = View.VISIBLE
            binding.headerContainer.visibility = View.GONE

        }
    }

}
