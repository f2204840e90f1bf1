package com.yf.yuji

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.core.widgets.analyzer.a_2
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.yf.yuji.R
import com.yf.yuji.adapter.AudioBookAdapter
import com.yf.yuji.adapter.CategoryAdapter
import com.yf.yuji.adapter.MusicAdapter
import com.yf.yuji.adapter.OperaAdapter
import com.yf.yuji.adapter.RadioStationAdapter
import com.yf.yuji.databinding.ActivityMainBinding
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.Category
import com.yf.yuji.model.Opera
import com.yf.yuji.model.PlaylistItem
import com.yf.yuji.model.RadioStation
import com.yf.yuji.view.SimpleBottomPlayerView
import java.io.IOException
import kotlin.collections.c_2
import n3.PlayerManager
import n3.SourcePlatform
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import q3.AppPrefs
import r0.ActivityHelper

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
    lateinit var musicAdapter: MusicAdapter
    lateinit var operaAdapter: OperaAdapter
    lateinit var currentSite: String    // 当前网站
    lateinit var baseUrl: String        // 基础网址
    lateinit var currentCategory: String // 当前分类(分页地址)
    lateinit var currentHomePage: String // 当前首页
    lateinit var audioBookAdapter: AudioBookAdapter
    var audioBookList = ArrayList<AudioBook>()
    lateinit var activityLauncher: ActivityResultLauncher<Intent>
    lateinit var firstResultLauncher: ActivityResultLauncher<Intent>
    var bottomPlayer: SimpleBottomPlayerView? = null
    lateinit var categoryAdapter: CategoryAdapter
    val operaItems = ArrayList<PlaylistItem>()
    lateinit var radioStationAdapter: RadioStationAdapter
    lateinit var currentSource: String
    val websites = mutableListOf<Website>()
    lateinit var currentParser: String // 当前解析(接口)
    lateinit var encoding: String // 当前编码
    var lastBackPressTime: Long = 0


    companion object {
        /**
         * Depth-first search in child order, starting with the view itself. It returns null when
         * no TextView exists anywhere under the view.
         */
        fun findFirstTextView(view: View): TextView? {
            if (view is TextView) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val child = view.getChildAt(i)
                    val found = findFirstTextView(child)
                    if (found != null) return found
                }
            }
            return null
        }

        /**
         * A null tab, or one without a view, is a no-op. A null typeface with a style gives the
         * default family in that style, so any custom tab font is replaced.
         */
        fun setTabTextBold(tab: TabLayout.Tab?, bold: Boolean) {
            tab?.view?.let { view ->
                findFirstTextView(view)?.setTypeface(
                    null,
                    if (bold) Typeface.BOLD else Typeface.NORMAL
                )
            }
        }

        fun setPlatformIcon(icon: android.widget.ImageView, source: SourcePlatform) {
            // Every SourcePlatform value needs a branch here. The black color filter is applied
            // after the branch, so every icon is tinted black whatever the drawable's own colors.
            when (source) {
                SourcePlatform.QINGTING -> icon.setImageResource(R.drawable.sx)
                SourcePlatform.LANREN -> icon.setImageResource(R.drawable.sj)
                SourcePlatform.XIMALAYA -> icon.setImageResource(R.drawable.dq)
            }
            icon.setColorFilter(Color.BLACK)
        }
    }


    // 取地方广播
    fun fetchLocalRadio(id: String) {
        try {
            Log.d("MainActivity", "开始取地方广播，ID: $id")
            runOnUiThread { binding.progressBar.visibility = View.VISIBLE }

            val client = OkHttpClient()
            val request = okhttp3.Request.Builder()
                .url("https://m.ximalaya.com/radio-first-page-app/search?locationId=$id&locationTypeId=0&pageNum=1&pageSize=50&categoryId=0")
                .build()

            // OkHttp runs these callbacks on a background thread, so every view change is posted
            // to the main looper. The outer catch covers only building and enqueueing the request.
            // Code inside the callbacks runs later, outside it.
            val handler = Handler(Looper.getMainLooper())
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("MainActivity", "取地方广播失败: ${e.message}")
                    e.printStackTrace()
                    // 切换回主线程更新UI
                    handler.post {
                        binding.progressBar.visibility = View.GONE
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    response.body?.string()?.let { responseData ->
                        Log.d("MainActivity", "onResponse getLocalBroadcastData: $responseData")

                        // The response must be a top-level JSON array. optString gives "" for a
                        // missing key, so entries lacking uid or title are skipped, while cover
                        // and intro may stay empty.
                        val jsonArray = JSONArray(responseData)
                        val retList = ArrayList<RadioStation>(jsonArray.length())

                        // 遍历JSON数组中的每个条目并添加到列表中
                        for (i in 0 until jsonArray.length()) {
                            val jSONObject = jsonArray.getJSONObject(i)
                            val uid = jSONObject.optString("uid")
                            val title = jSONObject.optString("title")
                            val cover = jSONObject.optString("cover")
                            val intro = jSONObject.optString("intro")
                            if (!uid.isNullOrEmpty() && !title.isNullOrEmpty()) {
                                val radioStation = RadioStation(
                                    id = uid,
                                    name = title,
                                    desc = intro,
                                    coverUrl = cover)
                                retList.add(radioStation)
                                Log.d("MainActivity", "取到广播条目: $title")
                            }
                        }

                        Log.d("MainActivity", "数组长度: ${retList.size}")

                        // 切换回主线程更新UI
                        handler.post {
                            radioStationAdapter.updateStations(retList)
                            binding.progressBar.visibility = View.GONE
                            Log.d("MainActivity", "取地方广播完成，共添加 ${retList.size} 个电台")
                        }
                    } ?: run {
                        handler.post {
                            binding.progressBar.visibility = View.GONE
                        }
                    }
                }
            })
        } catch (e: Exception) {
            c_2.l(e, StringBuilder("取地方广播失败: "), "MainActivity")
        }
    }


    fun applyCurrentInfo(data: String) {
        try {
            val json = JSONObject(data)
            // The defaults are "", so once the JSON parses every lateinit field here is assigned.
            // If parsing fails, all fields and AppPrefs keep their previous values.
            currentSite = json.optString("wangzhan", "")
            baseUrl = json.optString("wangzhi", "")
            encoding = json.optString("bianma", "")
            currentHomePage = json.optString("shouye", "")
            currentCategory = json.optString("fenye", "")

            // AppPrefs is written only after every field has been read.
            AppPrefs.baseUrl = baseUrl
            AppPrefs.encoding = encoding

            Log.d("MainActivity", "取当前信息完成: 网站=$currentSite, 网址=$baseUrl, 编码=$encoding, 首页=$currentHomePage, 分页=$currentCategory")
        } catch (e: Exception) {
            c_2.l(e, StringBuilder("取当前信息失败: "), "MainActivity")
        }
    }


    fun applyParseResult(data: String) {
        try {
            val json = JSONObject(data)
            // On a parse failure currentParser and AppPrefs.parser stay unchanged.
            currentParser = json.optString("jiexi", "")
            AppPrefs.parser = currentParser
            Log.d("MainActivity", "取当前解析完成: $currentParser")
        } catch (e: Exception) {
            c_2.l(e, StringBuilder("取当前解析失败: "), "MainActivity")
        }
    }


    // 取本地电台
    fun fetchLocalTelecom() {
        try {
            Log.d("MainActivity", "开始取本地电台")
            val client = OkHttpClient()
            val request = okhttp3.Request.Builder()
                .url("https://www.ipplus360.com/getLocation")
                .build()

            // The result is only shown as a toast. The name falls back to "未知", and both toasts
            // run on the UI thread.
            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    Log.e("MainActivity", "取本地电台失败: ${e.message}")
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "请求失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    val json = response.body?.string()
                    runOnUiThread {
                        if (json != null) {
                            try {
                                // 解析JSON响应
                                val locationObj = JSONObject(json)
                                val name = locationObj.optString("name", "未知")
                                Toast.makeText(this@MainActivity, "当前地点: $name", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Toast.makeText(this@MainActivity, "解析失败", Toast.LENGTH_SHORT).show()
                            }
                        } else {
                            Toast.makeText(this@MainActivity, "获取失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        } catch (e: Exception) {
            c_2.l(e, StringBuilder("取本地电台失败: "), "MainActivity")
        }
    }


    // 取分类导航
    fun loadCategoryNav(sourceCode: String) {
        try {
            Log.d("MainActivity", "开始取电台分类导航，源码长度: ${sourceCode.length}")
            val channelList = ArrayList<Category>()
            val sourceData = JSONObject(sourceCode)

            if (sourceData.length() > 0) {
                // A missing "categories" array returns before the adapter is touched, so the old
                // categories stay. An empty object skips the block and clears the adapter with an
                // empty list.
                val navigatorArray: JSONArray = sourceData.optJSONArray("categories") ?: return
                Log.d("MainActivity", "分类数组长度: ${navigatorArray.length()}")

                for (i in 0 until navigatorArray.length()) {
                    // Non-object entries, and entries with an empty name or categoryId, are
                    // skipped.
                    val object1 = navigatorArray.optJSONObject(i) ?: continue
                    val name = object1.optString("name", "")
                    val id = object1.optString("categoryId", "")

                    if (name.isNotEmpty() && id.isNotEmpty()) {
                        channelList.add(Category(id, name))
                        Log.d("MainActivity", "添加电台分类: $name ($id)")
                    }
                }

            }

            // 更新适配器
            categoryAdapter.categories = channelList
            // The whole list is replaced, so a full refresh is used.
            categoryAdapter.notifyDataSetChanged()  // 刷新 RecyclerView

            Log.d("MainActivity", "取电台分类导航完成，共添加 ${channelList.size} 个分类")
        } catch (e: Exception) {
            c_2.l(e, StringBuilder("取电台分类导航失败: "), "MainActivity")
        }
    }


    // 取蜻蜓地方广播
    fun fetchQingtingRadio(regionId: String) {
        try {
            Log.d("MainActivity", "开始取蜻蜓地方广播，ID: $regionId")
            runOnUiThread { binding.progressBar.visibility = View.VISIBLE }

            val client = OkHttpClient()
            val request = okhttp3.Request.Builder()
                .url("https://webapi.qingting.fm/api/mobile/radiopage/list/$regionId")
                .build()

            client.newCall(request).enqueue(object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    Log.e("MainActivity", "取蜻蜓地方广播失败: ${e.message}")
                    e.printStackTrace()
                    // 切换回主线程更新UI
                    Handler(Looper.getMainLooper()).post {
                        binding.progressBar.visibility = View.GONE
                    }
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    response.body?.string()?.let { responseData ->
                        Log.d("MainActivity", "onResponse getLocalBroadcastData: $responseData")

                        val jsonData = JSONObject(responseData)
                        val data = jsonData.optJSONArray("data")
                        // A missing "data" array gives capacity 0, and an empty list is still
                        // posted, which clears the shown stations. Only items whose content_type
                        // is "channel" and that carry a content object are kept.
                        val retList = ArrayList<RadioStation>(data?.length() ?: 0)

                        // 遍历数组中的每个频道并添加到列表中
                        if (data != null) {
                            for (i in 0 until data.length()) {
                                val jSONObject = data.getJSONObject(i)
                                val contentType = jSONObject.optString("content_type")
                                if (contentType == "channel") {
                                    val content = jSONObject.optJSONObject("content")
                                    if (content != null) {
                                        val id = content.optString("id")
                                        val title = content.optString("title")
                                        val coverUrl = content.optString("thumb")
                                        val desc  = content.optString("description")

                                        if (!id.isNullOrEmpty() && !title.isNullOrEmpty()) {
                                            val radioStation = RadioStation(
                                                id = id,
                                                name = title,
                                                desc = desc,
                                                coverUrl = coverUrl)
                                            retList.add(radioStation)
                                            Log.d("MainActivity", "取到蜻蜓广播条目: $title")
                                        }
                                    }
                                }
                            }
                        }

                        Log.d("MainActivity", "数组长度: ${retList.size}")

                        // 切换回主线程更新UI
                        Handler(Looper.getMainLooper()).post {
                            radioStationAdapter.updateStations(retList)
                            binding.progressBar.visibility = View.GONE
                            Log.d("MainActivity", "取蜻蜓地方广播完成，共添加 ${retList.size} 个电台")
                        }
                    } ?: run {
                        Handler(Looper.getMainLooper()).post {
                            binding.progressBar.visibility = View.GONE
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // This catch covers request setup only, and it also hides the progress bar so it does
            // not stay visible.
            Log.e("MainActivity", "取蜻蜓地方广播失败: ${e.message}")
            e.printStackTrace()
            // 切换回主线程更新UI
            runOnUiThread {
                binding.progressBar.visibility = View.GONE
            }
        }
    }


    fun playOpera(opera: Opera, playlist: List<PlaylistItem>?, saved: Boolean) {
        try {
            // A false saved flag or an empty playlist ends here with a toast and the spinner
            // hidden, before any player state changes.
            if (!saved || playlist.isNullOrEmpty()) {
                Toast.makeText(this, "获取播放列表失败", Toast.LENGTH_SHORT).show()
                binding.categoryProgress.visibility = View.GONE
                return
            }

            // 构建带封面的播放列表
            val updatedPlaylist = mutableListOf<PlaylistItem>().apply {
                // Each item is copied with the opera's cover, so the caller's playlist items are
                // not modified.
                playlist.forEach { item ->
                    // 使用 copy 方法设置封面
                    add(item.copy(coverUrl = opera.coverUrl))
                }
            }

            // 创建兼容的 AudioBook 对象
            val currentBook = AudioBook(
                id = opera.id,
                title = opera.title,
                author = when (opera.source) {
                    "喜马免费" -> "喜马免费"
                    "蜻蜓免费" -> "蜻蜓免费"
                    "懒人免费" -> "懒人免费"
                    else -> opera.artist
                },
                coverUrl = opera.coverUrl,
                duration = opera.category,
                totalChapters = updatedPlaylist.size,
                isOnline = opera.isCompleted,
                source = opera.source  // 明确设置 source 字段
            )

            // 设置播放监听
            if (opera.source == "蜻蜓免费") {
                PlayerManager.setPlayerListener(object : PlayerManager.PlayerListener {
                    override fun onPlayerStateChanged(isPlaying: Boolean) {
                        bottomPlayer?.updatePlayerState(isPlaying)
                    }

                    override fun onPlayerInfoChanged(book: AudioBook, index: Int) {
                        // 更新播放信息
                        bottomPlayer?.updateBook(book, book.recentSounds)
                    }

                    override fun onPlayerExitRequested() {
                        bottomPlayer?.hide()
                        PlayerManager.stopPlayback()
                    }
                })
            }
            if (opera.source == "懒人免费") {
                // This listener ignores state and info changes, so for this source the bottom
                // player only reacts to an exit request.
                PlayerManager.setPlayerListener(object : PlayerManager.PlayerListener {
                    override fun onPlayerStateChanged(isPlaying: Boolean) {
                    }
                    override fun onPlayerInfoChanged(book: AudioBook, index: Int) {
                    }
                    override fun onPlayerExitRequested() {
                        bottomPlayer?.hide()
                        PlayerManager.stopPlayback()
                    }
                })
            }

            // 设置播放列表
            PlayerManager.setPlaylist(updatedPlaylist, 0)

            // 更新底部播放器
            bottomPlayer?.let { view ->
                view.bind(currentBook, null)
                view.setPlaying(true)
            }

            showPlaylistDialog()
            binding.categoryProgress.visibility = View.GONE
        } catch (e: Exception) {
            // Any failure gets the same toast and spinner cleanup as the empty-playlist case.
            a_2.w(e, StringBuilder("解析播放列表失败: "), "MainActivity")
            Toast.makeText(this, "获取播放列表失败", Toast.LENGTH_SHORT).show()
            binding.categoryProgress.visibility = View.GONE
        }
    }


    fun loadBookshelf() {
        try {
            val books = ArrayList<AudioBook>()
            // 读取播放记录
            val records = ActivityHelper(this, 4).loadRecords()
            Log.d("MainActivity", "获取播放记录数量: ${records.size}")

            records.forEach { record ->
                books.add(
                    AudioBook(
                        id = record.id,
                        title = record.title,
                        author = "",
                        coverUrl = record.cover,
                        duration = "播放记录",
                        totalChapters = 0,
                        isOnline = false,
                        source = record.source
                    )
                )
            }

            // The adapter and audioBookList end up holding the same list instance.
            audioBookAdapter.books = books
            audioBookAdapter.notifyDataSetChanged()
            audioBookList = books  // 更新列表引用
            Log.d("MainActivity", "处理我的书架完成，共添加 ${books.size} 本书")

            binding.listProgress.visibility = View.GONE

            // 隐藏或显示头部
            if (books.isEmpty()) {
                binding.headerContainer.visibility = View.VISIBLE
            } else {
                binding.headerContainer.visibility = View.GONE
            }
        } catch (e: Exception) {
            c_2.l(e, StringBuilder("处理我的书架失败: "), "MainActivity")
            binding.listProgress.visibility = View.GONE
            binding.headerContainer.visibility = View.VISIBLE
        }
    }


    fun handleSearchIntent() {
        // Both extras must be present. A null keyword leaves every branch skipped.
        val searchType = intent.getStringExtra("search_type")
        val keyword = intent.getStringExtra("keyword")

        if (searchType == "戏曲" && keyword != null) {
            // Tab positions are fixed: 3 is the drama tab, 2 is music, and 1 is radio. Reordering
            // the tabs in the layout changes what each search branch opens.
            binding.categoryTabs.getTabAt(3)?.select() // 选中“戏曲”标签

            // 取消所有筛选按钮的选中状态
            for (i in 0 until binding.filterContainer.childCount) {
                val button = binding.filterContainer.getChildAt(i) as? MaterialButton
                button?.isChecked = false
            }

            // 选中匹配的标签
            for (i in 0 until binding.filterContainer.childCount) {
                val button = binding.filterContainer.getChildAt(i) as? MaterialButton
                if (button?.text.toString() == keyword) {
                    selectTab(i)
                    break
                }
            }

            // 显示对应的戏曲列表
            val fangshiList = listOf(
                "豫剧", "曲剧", "越调", "京剧", "评剧",
                "河南坠子", "黄梅戏", "越剧", "秦腔", "昆曲",
                "苏州评弹", "沪剧", "粤剧", "晋剧",
                "莲花落", "太平歌词", "相声", "小品", "二人转",
                "二人台", "民间小调", "曲苑杂坛", "梨园春"
            )
            // This second selection goes by position in fangshiList and runs even after a text
            // match above. The two agree only if the buttons are laid out in this list's order.
            // For example, "京剧" gives index 3, and it is applied only when at least 4 buttons
            // exist.
            val index = fangshiList.indexOf(keyword)
            if (index != -1) {
                // 确保索引不超过子View数量
                if (index < binding.filterContainer.childCount) {
                    selectTab(index)
                }
            }

            // 搜索戏曲
            if (categoryAdapter.getSelectedName() == "不限平台") {
                operaItems.clear()
                operaAdapter.items = emptyList()
                operaAdapter.notifyDataSetChanged()
                showLoading(keyword, "不限平台")
            }
        }

        // 处理音乐搜索
        else if (searchType == "音乐" && keyword != null) {
            // currentSource holds the search keyword, not a platform name.
            currentSource = keyword
            // 切换到音乐类型标签
            binding.categoryTabs.getTabAt(2)?.select() // 选中“音乐”标签
            selectTab(0)

            // 设置搜索相关的分类
            val categories = listOf(
                Category("搜索结果", "搜索结果"),
                Category("我的歌单", "我的歌单")
            )
            // Two fixed categories, each with the same id and name, replace the list, and the
            // first is selected.
            categoryAdapter.submitList(categories)
            categoryAdapter.setSelected(0)

            // 开始音乐搜索
            startKeywordSearch(keyword)
        }

        // 处理电台搜索
        else if (searchType == "电台" && keyword != null) {
            currentSource = keyword
            // 切换到电台类型标签
            binding.categoryTabs.getTabAt(1)?.select() // 选中“电台”标签
            selectTab(0)

            // 搜索电台
            val client = OkHttpClient()
            val handler = Handler(Looper.getMainLooper())
            // The radio search only looks up the current location. The address name falls back to
            // the keyword, and a failed request shows the keyword as a toast.
            val request: Request = Request.Builder()
                .url("https://www.ipplus360.com/getLocation")
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    handler.post {
                        Toast.makeText(this@MainActivity, keyword, Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    handler.post(Runnable {
                        response.body!!.string().let{ responseData ->
                            try {
                                val address = JSONObject(responseData).optString("name", keyword)

                                // 搜索包含关键词的电台
                                // 1. 电台数据
                                val filteredStations = emptyList<RadioStation>()
                                // 2. 更新适配器
                                val adapter = binding.radioList.adapter as RadioStationAdapter
                                adapter.updateStations(filteredStations)

                                // 3. 显示搜索结果
                                if (filteredStations.isNullOrEmpty()) {
                                    val stations = listOf(
                                        RadioStation("", "未找到${address}相关电台", "试试其他关键词吧", ""),
                                        RadioStation("", "尝试关键词", "北京、新闻、音乐", ""),
                                        RadioStation("", "尝试其他地区", "如上海、广州等", ""),
                                    )
                                    adapter.updateStations(stations)
                                } else {
                                    Toast.makeText(this@MainActivity, address, Toast.LENGTH_SHORT).show()
                                }
                                binding.progressBar.visibility = View.GONE
                            } catch (e: Exception) {
                                Toast.makeText(this@MainActivity, keyword, Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }
            })
        }
    }
}
