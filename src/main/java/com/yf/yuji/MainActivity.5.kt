package com.yf.yuji

import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.yf.yuji.adapter.FileAdapter
import com.yf.yuji.adapter.MusicAdapter
import com.yf.yuji.databinding.ActivityMainBinding
import com.yf.yuji.fragment.MusicFragment
import com.yf.yuji.model.Music
import com.yf.yuji.model.Opera
import com.yf.yuji.model.RadioStation
import com.yf.yuji.view.SimpleBottomPlayerView
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    
    companion object {
        var instance: MainActivity? = null
    }

    var bottomPlayer: SimpleBottomPlayerView? = null

    var currentSite: String = ""
    var hasPendingUpdate = false
    lateinit var binding: ActivityMainBinding
    
    var currentHomePage: String = ""
    var currentCategory: String = ""
    var pageSize: Int = 0
    val categories: MutableList<Any> = ArrayList()
    val history = arrayListOf<Music>()
    val audioBooks = arrayListOf<Any>()
    val radioStations = arrayListOf<RadioStation>()
    val operaItems = arrayListOf<Opera>()
    val fileItems = arrayListOf<Any>()
    val categoryList: MutableList<Any> = ArrayList()
    var currentSource: String? = null

    lateinit var activityLauncher: ActivityResultLauncher<Unit>

    var musicAdapter: MusicAdapter? = null
    var fileAdapter: FileAdapter? = null

    fun saveRadioFavorite(index: Int) {
        try {
            if (index >= 0 && index < radioStations.size) {
                val station = radioStations[index]
                val title = station.name
                val imagePath = station.coverUrl
                val audioPath = station.id
                val playUrl = station.playUrl

                // Fields are framed by pairs of markers and wrapped in head/tail markers. The new
                // record is prepended, so stored favorites read newest first. Nothing checks for
                // duplicates, so saving the same station twice stores two records.
                val newItem = "[项目头][标记]$audioPath[标记][标题]$title[标题][图片]$imagePath[图片][URL]$playUrl[URL][项目尾]"
                val old = readSetting(this, "电台收藏记录")
                saveSetting("电台收藏记录", newItem + old)

                Log.d("MainActivity", "电台收藏记录成功: $title, URL: $playUrl")
            } else {
                Log.e("MainActivity", "电台收藏记录失败: 索引无效")
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "电台收藏记录失败: ${e.message}")
        }
    }

    // 删除单条电台收藏记录（按标记ID）
    fun removeRadioFavorite(targetId: String) {
        try {
            val content = readSetting(this, "电台收藏记录")
            val sections = extractProjectItems(content)
            val sb = StringBuilder()
            // Each section is wrapped again in head/tail markers so the saved text keeps the same
            // format. Every record whose id matches is dropped, so duplicates go together. If
            // nothing is left, an empty string is saved.
            sections.forEach { section ->
                val sectionId = substringBetween(section, "[标记]", "[标记]")
                if (sectionId != targetId) {
                    sb.append("[项目头]").append(section).append("[项目尾]")
                }
            }
            saveSetting("电台收藏记录", sb.toString())
            Log.d("MainActivity", "移除电台收藏记录成功: $targetId")
        } catch (e: Exception) {
            Log.e("MainActivity", "移除电台收藏记录失败: ${e.message}")
        }
    }

    // 删除单首音乐收藏记录（按标记ID）
    fun removeMusicFavorite(targetId: String) {
        try {
            val content = readSetting(this, "音乐收藏记录")
            val sections = extractProjectItems(content)
            val sb = StringBuilder()
            sections.forEach { section ->
                val sectionId = substringBetween(section, "[标记]", "[标记]")
                if (sectionId != targetId) {
                    sb.append("[项目头]").append(section).append("[项目尾]")
                }
            }
            saveSetting("音乐收藏记录", sb.toString())
            Log.d("MainActivity", "移除音乐收藏记录成功: $targetId")
        } catch (e: Exception) {
            Log.e("MainActivity", "移除音乐收藏记录失败: ${e.message}")
        }
    }

    fun parseXimalayaJson(json: String) {
        try {
            val root = JSONObject(json)
            // A missing level anywhere along data.result.response.docs ends parsing quietly.
            // Results are appended to operaItems and never cleared here, so repeated calls
            // accumulate.
            val data = root.optJSONObject("data") ?: return
            val result = data.optJSONObject("result") ?: return
            val response = result.optJSONObject("response") ?: return
            val docs = response.optJSONArray("docs") ?: return
            for (i in 0 until docs.length()) {
                val item = docs.optJSONObject(i) ?: continue
                val title = item.optString("title", "")
                var coverPath = item.optString("cover_path", "")
                val id = item.optString("id", "")
                val finished = item.optString("finished", "")
                val creator = item.optString("nickname", "")
                val trackCount = item.optString("tracks", "")
                
                if (coverPath.isNotEmpty()) {
                    when {
                        coverPath.startsWith("http://") || coverPath.startsWith("https://") -> {
                            // 已经是完整URL，不需要处理
                        }
                        coverPath.startsWith("//") -> {
                            coverPath = "http:" + coverPath
                        }
                        coverPath.contains("imagev2.xmcdn.com") -> {
                            // For example, a path containing "imagev2.xmcdn.com" gets this host
                            // prepended in front of it.
                            coverPath = "http://fdfs.xmcdn.com" + coverPath
                        }
                    }
                }
                
                // Entries without a title or id are skipped. A non-numeric track count becomes 0.
                if (title.isNotEmpty() && id.isNotEmpty()) {
                    val tracks = trackCount.toIntOrNull() ?: 0
                    // optString turns a JSON boolean true into "true", so boolean and string forms
                    // both match. Anything else counts as not finished.
                    val isFinished = finished == "true"
                    operaItems.add(Opera(id, title, creator, coverPath, "喜马免费", tracks, isFinished, "喜马免费"))
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "解析喜马拉雅数据失败: ${e.message}")
        }
    }

    fun parseLanrenJson(json: String) {
        try {
            Log.d("MainActivity", "开始解析懒人听书数据，内容长度: ${json.length}")
            val root = JSONObject(json)
            val data = root.optJSONObject("data")
            val bookResult = data?.optJSONObject("bookResult")
            val list = bookResult?.optJSONArray("list")
            Log.d("MainActivity", "懒人听书数据解析: JSON对象1=$data, JSON对象2=$bookResult, JSON数组长度=${list?.length() ?: 0}")
            // Logging comes before this check so a missing list still shows which level was
            // absent.
            if (list == null) return
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                val name = item.optString("name", "")
                val image = item.optString("cover", "")
                val link = item.optString("id", "")
                val note = item.optString("announcer", "")
                val count = item.optString("sections", "")
                Log.d("MainActivity", "懒人听书数据项: 名称=$name, 图片=$image, 链接=$link, 备注=$note, 集=$count")
                if (name.isNotEmpty() && link.isNotEmpty()) {
                    val trackCount = count.toIntOrNull() ?: 0
                    // This source gives no finished flag, so it is always false.
                    operaItems.add(Opera(link, name, note, image, "懒人免费", trackCount, false, "懒人免费"))
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "解析懒人听书数据失败: ${e.message}")
        }
    }

    fun parseQingtingJson(json: String) {
        try {
            val root = JSONObject(json)
            val data = root.optJSONObject("data") ?: return
            val innerData = data.optJSONObject("data") ?: return
            val docs = innerData.optJSONArray("docs") ?: return
            for (i in 0 until docs.length()) {
                val item = docs.optJSONObject(i) ?: continue
                val title = item.optString("title", "")
                val image = item.optString("cover", "")
                val link = item.optString("id", "")
                val note = item.optString("podcaster", "")
                val count = item.optString("program_count", "")
                if (title.isNotEmpty() && link.isNotEmpty()) {
                    val trackCount = count.toIntOrNull() ?: 0
                    operaItems.add(Opera(link, title, note, image, "蜻蜓免费", trackCount, false, "蜻蜓免费"))
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "解析蜻蜓FM数据失败: ${e.message}")
        }
    }

    fun loadBookList(page: Int, category: String) {
        try {
            Log.d("MainActivity", "开始读列表: 页码=$page, 分类=$category, 当前网站=$currentSite")
            // The bookshelf is checked before the empty-page guard, so it loads even with no home
            // page set.
            if (currentSite.contains("我的书架")) {
                Log.d("MainActivity", "处理我的书架分类")
                loadBookshelf()
                return
            }
            if (currentHomePage.isEmpty() || currentSite.isEmpty()) {
                Log.e("MainActivity", "读列表失败: 当前首页或当前网站为空")
                return
            }
            Thread(Runnable {
            }).start()
            
        } catch (e: Exception) {
            Log.e("MainActivity", "读列表失败: ${e.message}")
            // On failure the progress view is hidden and the toolbar is restored, so the screen is
            // not stuck loading.
            binding.listProgress.visibility = View.GONE
            binding.toolbarContainer.visibility = View.VISIBLE
            binding.headerContainer.visibility = View.GONE
        }
    }

    fun loadRadioFavorites() {
        try {
            Log.d("MainActivity", "开始读电台收藏记录")
            runOnUiThread {
            }
            // The list is cleared before reading, so an exception mid-loop leaves it partial.
            // Order follows storage, newest first.
            radioStations.clear()
            val data = readSetting(this, "电台收藏记录")
            val sections = extractProjectItems(data)
            Log.d("MainActivity", "收藏记录数量: ${sections.size}")
            for (i in 0 until sections.size) {
                val section = sections[i]
                val audioPath = substringBetween(section, "[标记]", "[标记]")
                val title = substringBetween(section, "[标题]", "[标题]")
                val imagePath = substringBetween(section, "[图片]", "[图片]")
                val playUrl = substringBetween(section, "[URL]", "[URL]")
                Log.d("MainActivity", "添加收藏电台: $title, 标记: $audioPath, 图片: $imagePath, URL: $playUrl")
                val station = RadioStation(audioPath, title, "", "收藏电台", "", imagePath, playUrl, true)
                radioStations.add(station)
            }
            runOnUiThread {
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "读电台收藏记录失败: ${e.message}")
            e.printStackTrace()
            runOnUiThread {
            }
        }
    }

    fun loadMusicFavorites() {
        try {
            Log.d("MainActivity", "开始读音乐收藏记录")
            runOnUiThread {
            }
            // history is the same list the MusicAdapter shows, so favorites replace whatever it
            // held.
            history.clear()
            val data = readSetting(this, "音乐收藏记录")
            val sections = extractProjectItems(data)
            Log.d("MainActivity", "音乐收藏记录数量: ${sections.size}")
            for (i in 0 until sections.size) {
                val section = sections[i]
                val audioPath = substringBetween(section, "[标记]", "[标记]")
                val title = substringBetween(section, "[标题]", "[标题]")
                val info = substringBetween(section, "[信息]", "[信息]")
                val imagePath = substringBetween(section, "[图片]", "[图片]")
                Log.d("MainActivity", "添加收藏音乐: $title, 标记: $audioPath, 信息: $info, 图片: $imagePath")
                history.add(Music(audioPath, title, info, imagePath, "", true))
            }
            // The empty/non-empty views are switched only when an adapter exists and a fragment is
            // tagged "music_fragment".
            musicAdapter?.let {
                it.notifyDataSetChanged()
                Log.d("MainActivity", "读音乐收藏记录完成，共添加 ${history.size} 首收藏音乐")
                // 如果为空，显示空状态
                if (history.isEmpty()) {
                    val musicFragment = supportFragmentManager.findFragmentByTag("music_fragment") as? MusicFragment
                    musicFragment?.showEmptyState()
                } else {
                    val musicFragment = supportFragmentManager.findFragmentByTag("music_fragment") as? MusicFragment
                    if (musicFragment != null) {
                        musicFragment.binding.emptyView.visibility = View.GONE
                        musicFragment.binding.recyclerView.visibility = View.VISIBLE
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "读音乐收藏记录失败: ${e.message}")
        }
    }

    fun selectTab(index: Int) {
        // pageSize is set to the tab index even when no matching button exists and no scroll
        // happens.
        pageSize = index
        applyThemeColors()
        val child = binding.filterContainer.getChildAt(index)
        val tab = child as? MaterialButton
        if(tab != null) {
            // This centers the tab on screen: left 600, width 200, screen 1080 gives 600 - 540 +
            // 100 = 160. A negative result is clamped by the scroll view.
            val scrollTo = (tab.left - resources.displayMetrics.widthPixels / 2) + tab.width / 2
            this.binding.filterScroll.smoothScrollTo(scrollTo,0)
        }
    }

    fun dpToPx(dp: Int): Int {
        // The result is truncated: 10 dp at density 2.75 gives 27 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    fun saveMusicFavorite(index: Int) {
        try {
            if (index >= 0 && index < history.size) {
                val music = history[index]
                val title = music.name
                val imagePath = music.coverUrl
                val info = music.artist
                // Uses the same marker format as radio favorites, with an info field instead of a
                // URL. The newest record comes first and duplicates are not checked.
                val newItem = "[项目头][标记]${music.id}[标记][标题]$title[标题][信息]$info[信息][图片]$imagePath[图片][项目尾]"
                val old = readSetting(this, "音乐收藏记录")
                saveSetting("音乐收藏记录", newItem + old)
                Log.d("MainActivity", "音乐收藏记录成功: $title")
            } else {
                Log.e("MainActivity", "音乐收藏记录失败: 索引无效")
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "音乐收藏记录失败: ${e.message}")
        }
    }

    fun setupMusicAdapter(musicFragment: MusicFragment) {
        // Both listeners ignore the position and launch activityLauncher. It must be initialized
        // before any item click, or the lateinit access throws.
        val deleteListener: (Int) -> Unit = { _ -> this.activityLauncher.launch(Unit) }
        val intentListener: (Int) -> Unit = { _ -> this.activityLauncher.launch(Unit) }
        // The adapter holds history itself, so in-place changes show after notifyDataSetChanged.
        val adapter = MusicAdapter(history, deleteListener, intentListener)
        this.musicAdapter = adapter
        musicFragment.binding.recyclerView.adapter = adapter
    }

    
}
