/*
 * Runs an audiobook search screen that queries several sources in the background and shows the
 * merged results. `search()` clears the shared book and source lists and launches search jobs on
 * the IO dispatcher. `performRequest` is meant to run on that background thread: it blocks on HTTP
 * and passes each body to `handleResponse`. `handleResponse` picks a parser by task id, builds
 * `SearchResultGroup` and `AudioBook` objects, and posts them to the UI thread through runnables.
 * Three tabs switch between history chips, hot-search chips and results. `onCreate` must set
 * `binding` and both adapters before any search, tab change or posted result touches them.
 */
package com.yf.yuji

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.yf.yuji.adapter.AudioBookAdapter
import com.yf.yuji.databinding.ActivityAudioBookSearchBinding
import com.yf.yuji.model.AudioBook
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import search.ButtonClickListener
import search.ChipClickHandler
import search.ChipClickListener
import search.EditorActionListener
import search.ResultPostRunnable
import search.SearchJob
import search.SearchRequestJob
import search.SearchResultGroup
import search.SearchResultRunnable
import search.SourceSearchJob
import q3.AppPrefs
import q3.ThemeColor

/**
 * Holds the UI state shared by the search jobs and the posting runnables. Every field below is
 * read or changed from background callbacks as well as from the main thread.
 */
class AudioBookSearchActivity : AppCompatActivity() {

    /**
     * Assigned once in onCreate. Any method that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityAudioBookSearchBinding
    /**
     * Backing list for the result grid. It is passed to AudioBookAdapter as books, and search()
     * clears it before calling notifyDataSetChanged on that adapter.
     */
    val audioBooks = mutableListOf<AudioBook>()
    lateinit var audioBookAdapter: AudioBookAdapter
    
    // 资源列表
    val sources = mutableListOf<SearchResultGroup>()
    /**
     * Built in onCreate over the same sources list instance. SourceAdapter keeps the list
     * reference as sourceList, so any change to sources shows up after a notify call.
     */
    lateinit var sourceAdapter: SourceAdapter
    
    // 当前选中的Tab索引
    var currentTab = INITIAL_TAB

    companion object {
        /**
         * Index of the history tab in selectTab's mapping.
         */
        const val INITIAL_TAB = 0
    }

    // 懒加载的HTTP客户端
    val httpClient by lazy { OkHttpClient() }

    val searchApiUrl = "http://search-api.example/app/shujuku/search_api.php"

    /**
     * 执行HTTP请求
     */
    fun performRequest(taskId: Int, url: String, postData: String, method: String) {
        // Blocks until the response arrives, so it must run off the main thread (Android rejects
        // network calls there). Every failure, from a bad URL to a timeout, is caught and logged
        // only. A failed task posts no group and no books.
        try {
            android.util.Log.d("AudioBookSearch", "开始网络请求: 任务id=$taskId, method=$method, url=$url")
            
            val requestBuilder = Request.Builder()
                .url(url)

            // The form body is attached only for POST with non-empty data. Any other case,
            // including method "POST" with postData "", leaves the builder on OkHttp's default
            // GET.
            if (method == "POST" && postData.isNotEmpty()) {

                val formBody = FormBody.Builder().apply {
                    // Splits "a=1&b=2" into pairs a→1 and b→2. A pair with no '=' (for example
                    // "flag") is dropped. Only the text between the first and second '=' is used
                    // as the value.
                    postData.split("&").forEach { pair ->
                        val parts = pair.split("=")
                        if (parts.size >= 2) {
                            add(parts[0], parts[1])
                        }
                    }
                }.build()

                requestBuilder.post(formBody)
                android.util.Log.d("AudioBookSearch", "POST数据: $postData")
            }

            val request = requestBuilder.build()

            android.util.Log.d("AudioBookSearch", "发送请求: 任务id=$taskId")
            // execute() is synchronous, which is why the whole method belongs on a background
            // dispatcher.
            val response = httpClient.newCall(request).execute()
            android.util.Log.d("AudioBookSearch", "收到响应: 任务id=$taskId, 状态码=${response.code}")
            
            // isSuccessful covers codes 200–299. Any other code is logged and the response closed,
            // and nothing reaches handleResponse.
            if (response.isSuccessful) {

                // string() reads and closes the body. A null body becomes "", which then fails
                // JSON parsing inside handleResponse and is logged there.
                val responseBody = response.body?.string() ?: ""
                val responseCode = response.code

                android.util.Log.d("AudioBookSearch", "响应成功: 任务id=$taskId, 响应码=${responseCode}, 响应长度=${responseBody.length}")

                // 直接传递id与响应体
                handleResponse(taskId, responseBody)
            } else {
                android.util.Log.w("AudioBookSearch", "响应失败: 任务id=$taskId, 状态码=${response.code}")
                // Closing the unsuccessful response releases its connection.
                response.close()
            }
        } catch (e: Exception) {
            android.util.Log.e("AudioBookSearch", "网络请求异常: 任务id=$taskId, url=$url", e)
        }
    }

    /**
     * 选择Tab
     */
    fun selectTab(tabIndex: Int) {
        // Re-selecting the current tab does work only for tab 1: it clears the hot-search chips
        // and requests them again. Re-selecting tab 0 or 2 returns with nothing changed.
        if (tabIndex == currentTab) {
            if (tabIndex == 1) {
                binding.cgHotSearch.removeAllViews()
                // SearchRequestJob is launched on Dispatchers.IO in lifecycleScope, so it is
                // cancelled when the activity is destroyed.
                lifecycleScope.launch(Dispatchers.IO, block = SearchRequestJob(this, null))
            }
            return
        }

        // currentTab is updated before restyling. An index outside 0..2 is stored too, leaving
        // every pane hidden and every tab in the normal color.
        currentTab = tabIndex

        // 重置所有Tab样式
        binding.tvHotSearch.setTextColor(resources.getColor(R.color.text_primary, theme))
        // All three titles are reset first, so only the branch below decides which one is
        // highlighted.
        binding.tvSearchHistory.setTextColor(resources.getColor(R.color.text_primary, theme))
        binding.tvSearchResult.setTextColor(resources.getColor(R.color.text_primary, theme))

        // 隐藏所有内容区域
        binding.svHotSearch.visibility = View.GONE
        // All panes are hidden first, so exactly one pane is visible afterwards for indexes 0, 1
        // and 2.
        binding.svSearchHistory.visibility = View.GONE
        binding.llSearchResult.visibility = View.GONE

        // 设置选中Tab和显示对应内容
        when (tabIndex) {
            // Index 0 is history, 1 is hot search, 2 is results.
            0 -> {
                binding.tvSearchHistory.setTextColor(resources.getColor(R.color.primary, theme))
                binding.svSearchHistory.visibility = View.VISIBLE
            }
            1 -> {
                binding.tvHotSearch.setTextColor(resources.getColor(R.color.primary, theme))
                binding.svHotSearch.visibility = View.VISIBLE
                // Each switch into tab 1 launches a fresh hot-search request. The chips are
                // cleared only on the re-select path above.
                lifecycleScope.launch(Dispatchers.IO, block = SearchRequestJob(this, null))
            }
            2 -> {
                binding.tvSearchResult.setTextColor(resources.getColor(R.color.primary, theme))
                binding.llSearchResult.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 设置状态栏颜色
        window.statusBarColor = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉")?.let { theme -> ThemeColor.entries.firstOrNull { it.displayName == theme } }?.color ?: ThemeColor.默认粉.color

        // 设置导航栏颜色与背景一致
        window.navigationBarColor = resources.getColor(R.color.background)

        // Inflated before any adapter or listener setup because every later step reads views
        // through binding.
        binding = ActivityAudioBookSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 初始化音频书籍列表和适配器
        audioBookAdapter = AudioBookAdapter(
            books = audioBooks,
            onItemClick = ChipClickHandler(this, 1),
            onItemLongClick = { }
        )
        // Two-column grid for book cards.
        binding.rvSearchResult.layoutManager = GridLayoutManager(this, 2)
        binding.rvSearchResult.adapter = audioBookAdapter

        // 初始化资源列表和适配器
        sourceAdapter = SourceAdapter(
            sourceList = sources,
            onSourceClick = ChipClickHandler(this, 2)
        )
        // Sources are shown as a single vertical list.
        binding.rvSourceList.layoutManager = LinearLayoutManager(this)
        binding.rvSourceList.adapter = sourceAdapter
        
        // 添加分隔线
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // Replaces the default divider drawable with the app's own line.
        dividerItemDecoration.setDrawable(resources.getDrawable(R.drawable.divider_line, theme))
        binding.rvSourceList.addItemDecoration(dividerItemDecoration)

        // 加载历史记录
        loadSearchHistory()

        // 获取搜索关键词
        intent.getStringExtra("search_query")?.let {
            // An absent or empty extra skips the automatic search. Otherwise the query is typed
            // into the box, the cursor placed at its end, and search() run. This happens after
            // both adapters exist, which search() needs for its notify calls.
            if (it.isNotEmpty()) {
                binding.etSearch.setText(it)
                binding.etSearch.setSelection(it.length)
                search(it)
            }
        }

        // 点击事件处理
        binding.ivBack.setOnClickListener(ButtonClickListener(this, 0))
        // Each view gets its own integer code. tvHotSearch uses 4 and tvSearchHistory uses 3,
        // while selectTab maps hot to 1 and history to 0, so these codes are not tab indexes.
        binding.ivClear.setOnClickListener(ButtonClickListener(this, 1))
        binding.ivSearch.setOnClickListener(ButtonClickListener(this, 2))
        binding.tvHotSearch.setOnClickListener(ButtonClickListener(this, 4))
        binding.tvSearchHistory.setOnClickListener(ButtonClickListener(this, 3))
        binding.tvSearchResult.setOnClickListener(ButtonClickListener(this, 5))

        // 设置搜索框回车
        binding.etSearch.setOnEditorActionListener(EditorActionListener(this))
    }


    /**
     * 资源适配器
     */
    class SourceAdapter(
        val sourceList: List<SearchResultGroup>,
        val onSourceClick: (SearchResultGroup) -> Unit
    ) : RecyclerView.Adapter<SourceAdapter.ViewHolder>() {

        /**
         * Inflating with attachToRoot false lets RecyclerView attach the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_source, parent, false)
            return ViewHolder(view)
        }

        /**
         * Both branches set the background and text color because holders are recycled. Without
         * the else branch, a row that once showed a selected source would keep its highlight when
         * rebound to another source.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val source = sourceList[position]
            holder.nameView.text = source.name
            // Shows the count followed by 本, for example count 12 gives "12本".
            holder.countView.text = "${source.count}本"
            
            // 如果是选中的资源，显示选中状态
            if (source.isSelected) {
                holder.itemView.setBackgroundColor(holder.itemView.context.resources.getColor(R.color.tag_background, null))
                holder.nameView.setTextColor(holder.itemView.context.resources.getColor(R.color.primary, null))
            } else {
                holder.itemView.setBackgroundColor(holder.itemView.context.resources.getColor(R.color.white, null))
                holder.nameView.setTextColor(holder.itemView.context.resources.getColor(R.color.text_primary, null))
            }
            
            // The lambda captures the group bound at this position. Rebinding the holder replaces
            // the listener, so a click always reports the currently shown group.
            holder.itemView.setOnClickListener { onSourceClick(source) }
        }

        /**
         * Item count follows the shared list directly, so after sources changes, a notify call
         * must run before the next layout.
         */
        override fun getItemCount(): Int = sourceList.size

        /**
         * Looks up both views once per holder, not on every bind.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameView: TextView = view.findViewById<TextView>(R.id.tvSourceName)
            val countView: TextView = view.findViewById<TextView>(R.id.tvBookCount)
        }
    }

    /**
     * 执行搜索
     */
    fun search(query: String) {
        // Must be called on the main thread, because it notifies adapters directly. The two launch
        // calls only schedule jobs on IO, while the list clearing and the notify calls run right
        // here on the calling thread.
        lifecycleScope.launch(Dispatchers.IO, block = SourceSearchJob(query, this, null))
        audioBooks.clear()
        // Clearing the sources too means the source list starts empty for every new query.
        sources.clear()
        audioBookAdapter.notifyDataSetChanged()
        // notifyDataSetChanged is used because the whole content of each list was removed at once.
        sourceAdapter.notifyDataSetChanged()

        // 开启Job
        lifecycleScope.launch(Dispatchers.IO, block = SearchJob(query, this, null))
        
        // 切换到第三个Tab（搜索结果）
        selectTab(2)
    }


    /**
     * 加载搜索历史
     */
    fun loadSearchHistory() {
        // History lives in the "app_settings" preferences under key search_history_有声书 as one
        // string joined with "|". For example "三体|红楼梦" gives two chips.
        val sharedPreferences = getSharedPreferences("app_settings", MODE_PRIVATE)
        val history = sharedPreferences.getString("search_history_有声书", "") ?: ""

        // An empty or missing value passes an empty list, so no chips are added.
        if (history.isEmpty()) {
            populateChips(binding.cgSearchHistory, emptyList(), ChipClickHandler(this, 0))
        } else {
            // Splitting "a||b" yields ["a", "", "b"], so an empty segment becomes a chip with no
            // text.
            val historyList = history.split("|")
            populateChips(binding.cgSearchHistory, historyList, ChipClickHandler(this, 0))
        }
    }

    /**
     * 填充Chip
     */
    fun populateChips(chipGroup: ChipGroup, items: List<String>, onItemClick: (String) -> Unit) {
        // Chips are appended in list order without clearing chipGroup first. A caller that reloads
        // must call removeAllViews beforehand.
        items.forEach {
            val chip = Chip(this).apply {
                text = it
                isClickable = true
                isFocusable = true
                setChipBackgroundColorResource(R.color.gray_light)
                setTextColor(resources.getColor(R.color.text_primary, theme))
                // Each chip's listener is given its own text and the caller's onItemClick.
                setOnClickListener(ChipClickListener(it, 0, onItemClick))
            }
            chipGroup.addView(chip)
        }
    }

    /**
     * 处理响应数据
     */
    fun handleResponse(taskId: Int, responseData: String) {
        // Dispatches on task id. Ids 0, 1, 2, 4, 5 and 6 have parsers, and any other id is
        // ignored. Each branch catches its own exceptions, so a malformed response loses only that
        // source. A group is posted only when its array is non-empty and always before its books.
        // Books are then posted one runnable at a time.
        when (taskId) {
            // Expects the path data → data → array of albums.
            0 -> {
                // 迷你听书
                try {
                    val json = JSONObject(responseData)
                    val data = json.getJSONObject("data")
                    val dataArray = data.getJSONArray("data")
                    // 发布资源组
                    if (dataArray.length() > 0) {
                        val searchResultGroup = SearchResultGroup(
                            name = "迷你听书",
                            count = dataArray.length(),
                            rawData = responseData
                        )
                        // The group carries the whole raw response, and its count is the array
                        // length, including items skipped below.
                        runOnUiThread(ResultPostRunnable(this@AudioBookSearchActivity, searchResultGroup, 0))
                    }
                    for (i in 0 until dataArray.length()) {
                        val bookObj = dataArray.getJSONObject(i)
                        val title = bookObj.optString("albumName", "")
                        val coverUrl = bookObj.optString("coverImg", "")
                        val albumId = bookObj.optString("albumId", "")
                        val status = bookObj.optString("finished", "")
                        val author = bookObj.optString("artistName", "")
                        val intro = bookObj.optString("title", "")
                        val programCount = bookObj.optString("songTotal", "")
                        val isComplete = status == "0" || status == "1"
                        // Items with an empty albumName or albumId are skipped. songTotal "12"
                        // gives 12 episodes, while "" or a non-number gives 0.
                        if (title.isNotEmpty() && albumId.isNotEmpty()) {
                            val programCountInt = programCount.toIntOrNull() ?: 0
                            // The unnamed "" sits in the fifth parameter position, which Kotlin
                            // accepts because it matches its declared slot.
                            val audioBook = AudioBook(
                                id = albumId,
                                title = title,
                                author = author,
                                coverUrl = coverUrl,
                                "",
                                description = intro,
                                totalEpisodes = programCountInt,
                                source = "迷你听书"
                            )
                            runOnUiThread(SearchResultRunnable(this@AudioBookSearchActivity, audioBook, 2))
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AudioBookSearch", "解析迷你听书数据异常", e)
                }
            }
            // Expects data → result array → the element at index 11 → data array. If result has
            // fewer than 12 entries, getJSONObject throws, the catch logs it, and this source adds
            // nothing.
            1 -> {
                // 哔哩哔哩
                try {
                    val json = JSONObject(responseData)
                    val data = json.getJSONObject("data")
                    val result = data.getJSONArray("result")
                    val resultObj = result.getJSONObject(11)
                    val dataArray = resultObj.getJSONArray("data")
                    // 发布资源组
                    if (dataArray.length() > 0) {
                        val searchResultGroup = SearchResultGroup(
                            name = "哔哩哔哩",
                            count = dataArray.length(),
                            rawData = responseData
                        )
                        runOnUiThread(ResultPostRunnable(this@AudioBookSearchActivity, searchResultGroup, 2))
                    }
                    for (i in 0 until dataArray.length()) {
                        val bookObj = dataArray.getJSONObject(i)
                        val title = bookObj.optString("title", "")
                        val cover = bookObj.optString("pic", "")
                        val bvid = bookObj.optString("bvid", "")
                        val arcurl = "https://api.bilibili.com/x/web-interface/view/detail?aid=&bvid=$bvid"
                        val author = bookObj.optString("author", "")
                        val count = bookObj.optString("count", "")
                        // 格式化封面URL
                        val formattedCover = if (cover.startsWith("http")) cover else "http:$cover"
                        // 提取纯中文标题
                        val purifiedTitle = extractChineseText(title)
                        // The title is reduced to its CJK characters, so "<em>三体</em> Part1"
                        // becomes "三体" and an all-Latin title becomes empty and is skipped. A
                        // cover such as "//host/a.jpg" is given the prefix "http:", while one
                        // already starting with "http" is kept as is.
                        if (purifiedTitle.isNotEmpty() && arcurl.isNotEmpty()) {
                            val videoCount = count.toIntOrNull() ?: 0
                            // The item's bvid string is the book id. count "" or a non-number
                            // gives 0 episodes.
                            val audioBook = AudioBook(
                                id = bvid,
                                title = purifiedTitle,
                                author = author, // 使用up主作为作者
                                coverUrl = formattedCover,
                                "",
                                description = "",
                                totalEpisodes = videoCount,
                                source = "哔哩哔哩"
                            )
                            runOnUiThread(SearchResultRunnable(this@AudioBookSearchActivity, audioBook, 3))
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AudioBookSearch", "解析哔哩哔哩数据异常", e)
                }
            }
            // This source is markup, not JSON. An extraction expression from AppPrefs.decrypt (or
            // "" if it returns null) selects the list items, with "|" as the separator. The same
            // approach then pulls each field out of every item.
            2 -> {
                // 听书网
                try {
                    android.util.Log.d("AudioBookSearch", "开始解析爱听书网数据")
                    android.util.Log.d("AudioBookSearch", "源码长度: ${responseData.length}")
                    // 直接使用XPath匹配，返回目标列表
                    val listXPath = AppPrefs.decrypt("7CDFDBEB932F4498490270F94339C2DE3CE7FB7C","123")?:""
                    android.util.Log.d("AudioBookSearch", "解密后的XPath表达式: $listXPath")
                    val matchResult = AppPrefs.extract(responseData, listXPath, "|")
                    android.util.Log.d("AudioBookSearch", "执行匹配结果: $matchResult")
                    android.util.Log.d("AudioBookSearch", "匹配结果长度: ${matchResult.length}")
                    // 分割匹配结果
                    val dataItems = matchResult.split("|").filter { it.isNotEmpty() }
                    android.util.Log.d("AudioBookSearch", "分割后数据项数量: ${dataItems.size}")
                    // 发布资源组
                    if (dataItems.size > 0) {
                        val searchResultGroup = SearchResultGroup(
                            name = "爱听书网",
                            count = dataItems.size,
                            rawData = responseData
                        )
                        runOnUiThread(ResultPostRunnable(this@AudioBookSearchActivity, searchResultGroup, 3))
                    }
                    // 逐项解析
                    dataItems.forEachIndexed { index, item ->
                        android.util.Log.d("AudioBookSearch", "解析第${index + 1}项数据: $item")
                        // 分别提取各个字段
                        val nameXPath = AppPrefs.decrypt("7CDFDBEB932F4498490270F94339C2DE3CE7F4480F1D7D0BD99AAFFF2DE7B69EBF","123")?:""
                        val name = AppPrefs.extract(item, nameXPath, "|")
                        android.util.Log.d("AudioBookSearch", "解析名称XPath: $nameXPath")
                        android.util.Log.d("AudioBookSearch", "解析结果-名称: '$name'")
                        val coverXPath = AppPrefs.decrypt("7CDFDBEB932F4498490270F94339C2DE3CE7F4480F1D7D0BD99AAFD634E9EDB2A9414B","123")?:""
                        val cover = AppPrefs.extract(item, coverXPath, "|")
                        android.util.Log.d("AudioBookSearch", "解析图片XPath: $coverXPath")
                        android.util.Log.d("AudioBookSearch", "解析结果-图片: '$cover'")
                        val linkXPath = AppPrefs.decrypt("7CDFDBEB932F4498490270F94339C2DE3CE7F4480F1D7D0BD99AAFFF31FCA794","123")?:""
                        val linkPath = AppPrefs.extract(item, linkXPath, "|")
                        // The extracted relative path is appended to a fixed base address, so link
                        // is never empty. An empty linkPath leaves just the base, which makes the
                        // name the only real filter.
                        val link = "https://www.tingshuwang.cc/$linkPath"
                        android.util.Log.d("AudioBookSearch", "解析链接XPath: $linkXPath")
                        android.util.Log.d("AudioBookSearch", "解析结果-链接相对路径: '$linkPath'")
                        android.util.Log.d("AudioBookSearch", "解析结果-完整链接: '$link'")
                        // 解析其他字段
                        val statusXPath = AppPrefs.decrypt("7CDFDBE6BE346797441070B75C68D4D027F9AA033F553E79829EF8CB71A7","123")?:""
                        val status = AppPrefs.extract(item, statusXPath, "|")
                        android.util.Log.d("AudioBookSearch", "解析状态XPath: $statusXPath")
                        android.util.Log.d("AudioBookSearch", "解析结果-状态: '$status'")
                        val remarkXPath = AppPrefs.decrypt("7CDFDBEB932F35A60A076AFC2529FD9E37E0F64506216D0BD99AAFCB3CF6B6DAF3","123")?:""
                        val remark = AppPrefs.extract(item, remarkXPath, "|")
                        android.util.Log.d("AudioBookSearch", "解析备注XPath: $remarkXPath")
                        android.util.Log.d("AudioBookSearch", "解析结果-备注(作者): '$remark'")
                        val introXPath = AppPrefs.decrypt("7CDFDBEB932F35A60A076AFC2529FD9E37E0F6450621690BD98BAFCB3CF6B6DAF3","123")?:""
                        val introduction = AppPrefs.extract(item, introXPath, "|")
                        android.util.Log.d("AudioBookSearch", "解析简介XPath: $introXPath")
                        android.util.Log.d("AudioBookSearch", "解析结果-简介: '$introduction'")
                        android.util.Log.d("AudioBookSearch", "验证条件: 名称='${name.isNotEmpty()}', 链接='${link.isNotEmpty()}'")
                        if (name.isNotEmpty() && link.isNotEmpty()) {
                            android.util.Log.d("AudioBookSearch", "添加有声书: $name")
                            // Completion is true whenever the extracted status text contains 完结.
                            // This is the only branch that passes isCompleted to AudioBook.
                            val isComplete = status.contains("完结") || status.contains("已完结")
                            // The full link is the book id. totalEpisodes is 0 because no count is
                            // extracted here.
                            val audioBook = AudioBook(
                                id = link,
                                title = name,
                                author = remark, // 使用备注作为作者
                                coverUrl = cover, // 封面URL
                                "",
                                description = introduction, // 使用简介
                                totalEpisodes = 0,
                                isCompleted = isComplete,
                                source = "爱听书网"
                            )
                            runOnUiThread(SearchResultRunnable(this@AudioBookSearchActivity, audioBook, 4))
                        } else {
                            android.util.Log.w("AudioBookSearch", "跳过无效数据: 名称=$name, 链接=$link")
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AudioBookSearch", "解析爱听书网数据异常", e)
                }
            }
            // Expects data → data → docs array.
            4 -> {
                // 蜻蜓免费
                try {
                    val json = JSONObject(responseData)
                    val data = json.getJSONObject("data")
                    val innerData = data.getJSONObject("data")
                    val docsArray = innerData.getJSONArray("docs")
                    // 发布资源组
                    if (docsArray.length() > 0) {
                        val searchResultGroup = SearchResultGroup(
                            name = "蜻蜓免费",
                            count = docsArray.length(),
                            rawData = responseData
                        )
                        runOnUiThread(ResultPostRunnable(this@AudioBookSearchActivity, searchResultGroup, 4))
                    }
                    for (i in 0 until docsArray.length()) {
                        val audioBookObj = docsArray.getJSONObject(i)
                        // 提取所有字段信息
                        val name = audioBookObj.optString("title", "")
                        val img = audioBookObj.optString("cover", "")
                        val id = audioBookObj.optString("id", "")
                        val podcaster = audioBookObj.optString("podcaster", "")
                        val programCountText = audioBookObj.optString("program_count", "")
                        // Items with an empty title or id are skipped. program_count that is not
                        // numeric gives 0.
                        if (name.isNotEmpty() && id.isNotEmpty()) {
                            val programCount = programCountText.toIntOrNull() ?: 0
                            val audioBook = AudioBook(
                                id = id,
                                title = name,
                                author = podcaster, // 使用podcaster作为作者字段
                                coverUrl = img,
                                "",
                                description = "",
                                totalEpisodes = programCount,
                                source = "蜻蜓免费"
                            )
                            runOnUiThread(SearchResultRunnable(this@AudioBookSearchActivity, audioBook, 5))
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AudioBookSearch", "解析蜻蜓免费数据异常", e)
                }
            }
            // Expects data → result → response → docs array.
            5 -> {
                // 飞鸟听书
                try {
                    val json = JSONObject(responseData)
                    val data = json.getJSONObject("data")
                    val result = data.getJSONObject("result")
                    val response = result.getJSONObject("response")
                    val docsArray = response.getJSONArray("docs")
                    // 发布资源组
                    if (docsArray.length() > 0) {
                        val searchResultGroup = SearchResultGroup(
                            name = "飞鸟听书",
                            count = docsArray.length(),
                            rawData = responseData
                        )
                        runOnUiThread(ResultPostRunnable(this@AudioBookSearchActivity, searchResultGroup, 5))
                    }
                    for (i in 0 until docsArray.length()) {
                        val audiobook = docsArray.getJSONObject(i)
                        // 提取所有字段信息
                        val bookname = audiobook.optString("title", "")
                        var bookcover = audiobook.optString("cover_path", "")
                        val albumId = audiobook.optString("id", "")
                        val finished = audiobook.optString("finished", "")
                        val announcer = audiobook.optString("nickname", "")
                        val brief = audiobook.optString("intro", "")
                        val tracks = audiobook.optString("tracks", "")
                        // 处理封面图片URL，添加前缀
                        if (bookcover.isNotEmpty()) {
                            android.util.Log.d("AudioBookSearch", "原始图片URL: $bookcover")
                            bookcover = "http:$bookcover"
                            android.util.Log.d("AudioBookSearch", "处理后图片URL: $bookcover")
                        }
                        val isComplete = finished == "0" || finished == "1"
                        // Items with an empty title or id are skipped. tracks that is not numeric
                        // gives 0.
                        if (bookname.isNotEmpty() && albumId.isNotEmpty()) {
                            val trackCount = tracks.toIntOrNull() ?: 0
                            val audioBook = AudioBook(
                                id = albumId,
                                title = bookname,
                                author = announcer, // 使用播讲人作为作者
                                coverUrl = bookcover,
                                "",
                                description = brief,
                                totalEpisodes = trackCount,
                                source = "飞鸟听书"
                            )
                            runOnUiThread(SearchResultRunnable(this@AudioBookSearchActivity, audioBook, 6))
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AudioBookSearch", "解析飞鸟听书数据异常", e)
                }
            }
            // A missing data field or a missing or null bookData logs a warning, and the return
            // leaves handleResponse at once without posting anything.
            6 -> {
                // 中文听书
                try {
                    android.util.Log.d("AudioBookSearch", "开始解析中文听书数据")
                    android.util.Log.d("AudioBookSearch", "中文听书API响应内容: $responseData")
                    val json = JSONObject(responseData)
                    if (!json.has("data")) {
                        android.util.Log.w("AudioBookSearch", "中文听书API响应中没有data字段")
                        return
                    }
                    val data = json.getJSONObject("data")
                    if (!data.has("bookData") || data.isNull("bookData")) {
                        android.util.Log.w("AudioBookSearch", "中文听书API响应中没有bookData数组或bookData为null")
                        return
                    }
                    val bookDataArray = data.getJSONArray("bookData")
                    android.util.Log.d("AudioBookSearch", "中文听书数据数量: ${bookDataArray.length()}")
                    // 发布资源组
                    if (bookDataArray.length() > 0) {
                        val searchResultGroup = SearchResultGroup(
                            name = "中文听书",
                            count = bookDataArray.length(),
                            rawData = responseData
                        )
                        // Posted only when bookData has at least one entry.
                        runOnUiThread(ResultPostRunnable(this@AudioBookSearchActivity, searchResultGroup, 1))
                    }
                    for (i in 0 until bookDataArray.length()) {
                        val item = bookDataArray.getJSONObject(i)
                        // 提取所有字段
                        val bookTitle = item.optString("bookTitle", "")
                        val bookImage = item.optString("bookImage", "")
                        val id = item.optString("id", "")
                        val bookAnchor = item.optString("bookAnchor", "")
                        val count = item.optString("count", "")
                        val bookDesc = item.optString("bookDesc", "")
                        android.util.Log.d("AudioBookSearch", "解析第${i + 1}项: 名称=$bookTitle, 链接=$id")
                        // Items with an empty bookTitle or id are skipped. count "" gives 0
                        // episodes.
                        if (bookTitle.isNotEmpty() && id.isNotEmpty()) {
                            val countInt = count.toIntOrNull() ?: 0
                            val audioBook = AudioBook(
                                id = id,
                                title = bookTitle,
                                author = bookAnchor,
                                coverUrl = bookImage,
                                "",
                                description = bookDesc,
                                totalEpisodes = countInt,
                                source = "中文听书"
                            )
                            runOnUiThread(SearchResultRunnable(this@AudioBookSearchActivity, audioBook, 7))
                        }
                    }
                } catch (e: Exception) {
                    android.util.Log.e("AudioBookSearch", "解析中文听书数据异常", e)
                }
            }
        }
    }

    /**
     * 解析中文听书数据
     */
    fun parseChineseBooks(responseData: String) {
        // Parses the same data → bookData shape as task 6 and posts each valid book. Unlike task
        // 6, it posts no SearchResultGroup, so no source entry appears for these results.
        try {
            val json = JSONObject(responseData)
            if (!json.has("data")) {
                android.util.Log.w("AudioBookSearch", "中文听书API响应中没有data字段")
                return
            }
            val data = json.getJSONObject("data")
            if (!data.has("bookData") || data.isNull("bookData")) {
                android.util.Log.w("AudioBookSearch", "中文听书API响应中没有bookData数组或bookData为null")
                return
            }
            val bookDataArray = data.getJSONArray("bookData")
            for (i in 0 until bookDataArray.length()) {
                val item = bookDataArray.getJSONObject(i)
                // 提取所有字段
                val bookTitle = item.optString("bookTitle", "")
                val bookImage = item.optString("bookImage", "")
                val id = item.optString("id", "")
                val bookAnchor = item.optString("bookAnchor", "")
                val count = item.optString("count", "")
                val bookDesc = item.optString("bookDesc", "")
                // The same filter as task 6: both bookTitle and id must be non-empty, and a
                // non-numeric count becomes 0.
                if (bookTitle.isNotEmpty() && id.isNotEmpty()) {
                    val countInt = count.toIntOrNull() ?: 0
                    val audioBook = AudioBook(
                        id = id,
                        title = bookTitle,
                        author = bookAnchor,
                        coverUrl = bookImage,
                        "",
                        description = bookDesc,
                        totalEpisodes = countInt,
                        source = "中文听书"
                    )
                    runOnUiThread(SearchResultRunnable(this@AudioBookSearchActivity, audioBook, 7))
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("AudioBookSearch", "处理中文听书数据异常", e)
        }
    }

    /**
     * 提取中文字符
     */
    fun extractChineseText(input: String): String {
        // Keeps runs of characters in U+4E00..U+9FA5 and joins them with no separator, so "Hello 三
        // 体 2" gives "三体". Input with no such characters, or empty input, gives "".
        val pattern = Regex("[\\u4e00-\\u9fa5]+")
        return pattern.findAll(input).map { it.value }.joinToString("")
    }

}
