package com.yf.yuji

import android.content.Intent
import android.content.res.ColorStateList
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.button.MaterialButton
import com.yf.yuji.adapter.CategoryAdapter
import com.yf.yuji.adapter.MusicAdapter
import com.yf.yuji.adapter.OperaAdapter
import com.yf.yuji.adapter.RadioStationAdapter
import com.yf.yuji.databinding.ActivityMainBinding
import com.yf.yuji.model.Category
import com.yf.yuji.model.Opera
import l3.ActivityRunnable
import l3.LoadTask
import l3.SearchTask
import l3.ShelfClickListener
import l3.ShortcutClickListener
import org.json.JSONArray
import org.json.JSONObject
import q3.AppPrefs
import q3.ThemeColor
import r0.ActivityHelper

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding

    lateinit var encoding: String

    var currentPath: String = ""
    var currentPath2: String = ""

    lateinit var categoryAdapter: CategoryAdapter
    lateinit var operaAdapter: OperaAdapter
    lateinit var musicAdapter: MusicAdapter
    lateinit var radioStationAdapter: RadioStationAdapter

    val categoryList = ArrayList<Category>()
    val operaItems = ArrayList<Opera>()
    var audioBookList = ArrayList<Any>()
    var currentPage: Int = 0
    var pageSize: Int = 0

    lateinit var activityLauncher: ActivityResultLauncher<Intent>

    lateinit var baseUrl: String
    var currentSource: String = ""
    var currentSite: String = ""
    var currentParser: String = ""
    var currentHomePage: String = ""
    var hasPendingUpdate: Boolean = false

    /**
     * The containers are hidden before the background LoadTask starts, so the old content never
     * shows alongside the progress indicator.
     */
    fun showLoading(label: String, url: String) {
        binding.categoryProgress.visibility = View.VISIBLE
        binding.sourceContainer.visibility = View.GONE
        binding.categoryContainer.visibility = View.GONE
        Thread(LoadTask(url, label, this)).start()
    }

    fun searchStations(keyword: String) {
        // 保存搜索关键字
        currentSource = keyword
        Log.d("MainActivity", "搜索电台函数开始，关键词: $keyword, 当前搜索关键字: $currentSource")

        // 在主线程更新界面
        runOnUiThread(ActivityRunnable(this, 17))

        // 在后台线程执行搜索操作
        Thread(SearchTask(keyword, this, 17)).start()
    }

    fun startKeywordSearch(keyword: String) {
        // 保存选中的关键字
        currentSource = keyword

        runOnUiThread(ActivityRunnable(this, 18))

            // 在后台线程执行搜索操作
            Thread(SearchTask(keyword, this, 21)).start()
    }

    fun updateShortcutBar() {
        try {
            Log.d("MainActivity", "开始更新快捷按钮栏")
            
            // 清空现有按钮
            binding.filterContainer.removeAllViews()
            Log.d("MainActivity", "已清空快捷按钮栏，当前子视图数量: ${binding.filterContainer.childCount}")

            // 添加"我的书架"按钮作为第一个按钮
            val shelfButton: MaterialButton = MaterialButton(this).apply {
                text = "我的书架"
                layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, dpToPx(8), 0)
                }
                textSize = 14f
                // 使用和其他按钮一样的样式
                cornerRadius = dpToPx(20)
                strokeWidth = dpToPx(1)
                setOnClickListener(ShelfClickListener(this@MainActivity, 0))
            }
            binding.filterContainer.addView(shelfButton)
            Log.d("MainActivity", "添加我的书架按钮")

            // 是否已设置默认网站
            var siteSelected = false
            // Child index of the next site button. The shelf button sits at index 0, so site
            // buttons start at 1. After the loop, ip equals the total child count.
            var ip = 1

            // 检查currentPath是否包含数据
            if (currentPath.length > 0) {
                // 使用JSONObject处理数据
                val json: JSONObject = JSONObject(currentPath)
                // A missing "docs" array returns from the whole method, not just this block: only
                // the shelf button stays, pageSize and colours are not updated, and the
                // play-record check below never runs.
                val jsonArray: JSONArray = json.optJSONArray("docs") ?: return
                Log.d("MainActivity", "JSON数组长度: ${jsonArray.length()}")
                for (i in 0 until jsonArray.length()) {
                    val item: String = jsonArray.optString(i, "")
                    // Each array entry is itself JSON text. A malformed entry throws, the outer
                    // catch logs it, and the bar is left with whatever buttons were added so far.
                    val item2: JSONObject = JSONObject(item)
                    val title: String = item2.optString("wangzhan", "")
                    Log.d("MainActivity", "处理第 $i 项: 标题=$title, 标记长度=${item.length}")

                    when (title) {
                        "分类电台", "国广电台", "地方电台", "央广电台", "央视电台", "小雅网盘", "热门歌榜", "特色音乐", "香港电台" -> continue
                        else -> {
                            // Entries with an empty "wangzhan" get no button, so ip only advances
                            // for buttons actually added.
                            if (title.length > 0 && item.length > 0) {
                                val button = MaterialButton(this).apply {
                                    text = title
                                    layoutParams = ViewGroup.MarginLayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                    ).apply {
                                        setMargins(0, 0, dpToPx(8), 0)
                                    }
                                    textSize = 14f

                                    // 使用圆角
                                    cornerRadius = dpToPx(20)
                                    strokeWidth = dpToPx(1)

                                    setOnClickListener(ShortcutClickListener(ip,this@MainActivity,title,item))
                                }
                                binding.filterContainer.addView(button)
                                Log.d("MainActivity", "添加快捷按钮: $title, 索引: $ip")
                                ip ++
                            }
                        }
                    }
                }
            } else {
                Log.d("MainActivity", "数据源为空，跳过添加快捷按钮")
            }

            // 设置默认选中索引为1（网站集合下第一个数据），因为"我的书架"在索引0
            pageSize = if (binding.filterContainer.childCount > 1) 1 else 0
            Log.d("MainActivity", "设置默认选中索引: $pageSize，按钮总数: ${binding.filterContainer.childCount}")
            applyThemeColors()

            // 设置默认网站信息为网站集合下第一个数据
            if (binding.filterContainer.childCount > 1) { // 确保有数据按钮
                // Index 1 is the first site button, because index 0 is always the shelf.
                val firstDataButton = binding.filterContainer.getChildAt(1) as MaterialButton
                currentSite = firstDataButton.text.toString()
                
                // 从currentPath中获取第一个网站的信息来设置currentHomePage等
                if (currentPath.length > 0) {
                    try {
                        // 使用JSONObject处理数据
                        val json: JSONObject = JSONObject(currentPath)
                        // As above, this return leaves the whole method, so the play-record check
                        // and the default tab loading are skipped too.
                        val jsonArray: JSONArray = json.optJSONArray("docs") ?: return
                        for (i in 0 until jsonArray.length()) {
                            val item: String = jsonArray.optString(i, "")
                            val item2: JSONObject = JSONObject(item)
                            val title: String = item2.optString("wangzhan", "")

                            // 跳过固定入口
                            if (title in listOf(
                                    "分类电台", "国广电台", "地方电台", "央广电台",
                                    "央视电台", "小雅网盘", "热门歌榜", "特色音乐", "香港电台"
                                )) {
                                continue
                            }

                            // Only the first non-fixed entry is applied and loaded. Later entries
                            // pass through the loop with no effect.
                            if (!siteSelected) {
                                // 加载第一个站点数据
                                applyCurrentInfo(item)
                                // 设置默认解析器

                                applyParseResult(item)
                                siteSelected = true

                                Log.d("MainActivity", "设置默认网站: $currentSite, 首页: $currentHomePage, 当前解析: $currentParser")

                                // 开始解析默认网站
                                loadCategoryNav2(item)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "设置默认网站信息失败: ${e.message}")
                        e.printStackTrace()
                    }
                } else {
                    Log.d("MainActivity", "数据源为空，无法设置默认网站信息")
                }
            } else {
                // 没有数据按钮时，默认选中我的书架
                Log.d("MainActivity", "没有数据按钮，默认选中我的书架")
            }

            // ip counts the shelf button too, so this matches childCount.
            Log.d("MainActivity", "快捷按钮栏更新完成，共添加 ${ip} 个按钮，当前子视图数量: ${binding.filterContainer.childCount}")

            // 检查是否有播放记录，如果有则默认加载我的书架
            val playRecords = ActivityHelper(this, 4).getPlayRecords()
            val hasPlayRecords = playRecords.isNotEmpty()
            Log.d("MainActivity", "检查播放记录: hasPlayRecords=$hasPlayRecords")

            // Play records take priority. The shelf tab replaces the site chosen above, even
            // though loadCategoryNav2 has already been started for that site.
            if (hasPlayRecords) {
                // 默认加载我的书架（第一个按钮）
                selectTab(0)
                currentSite = "我的书架"
                categoryAdapter.submitList(listOf(Category("播放记录","播放记录")))
                Log.d("MainActivity", "有播放记录，选中我的书架")
                // 加载书架内容
                loadBookshelf()
            } else if (siteSelected) {
                // 默认加载第一个数据导航
                if (categoryAdapter.categories.size > 0) {
                    // The book list loads only when the adapter reports a selection. It is then
                    // reset to the first category.
                    val dataCategory = categoryAdapter.getSelected()
                    val index = 0
                    if (dataCategory != null) {
                        categoryAdapter.setSelected(index)
                        // Pages start at 1. The list is cleared so the first page does not append
                        // to results from a previous site.
                        currentPage = 1
                        audioBookList.clear()
                        binding.listProgress.visibility = View.VISIBLE
                        binding.headerContainer.visibility = View.GONE
                        binding.toolbarContainer.visibility = View.GONE
                        Log.d("MainActivity", "没有播放记录，选中第一个听书平台: 分类=${dataCategory.name}, 标记=${dataCategory.id}, 当前网站=$currentSite, 当前首页=$currentHomePage, 当前解析=$currentParser")
                        loadBookList(currentPage, dataCategory.id)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "更新快捷按钮栏失败: ${e.message}")
        }
    }

    fun applyThemeColors() {
        // A missing preference or an unknown label falls back to 默认粉.
        val themeName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"
        val themeColor = ThemeColor.entries.find { it.label == themeName } ?: ThemeColor.默认粉
        val color = themeColor.colorValue
        // 更新快捷按钮颜色
        for (i in 0 until binding.filterContainer.childCount) {
            // The cast holds because this method only ever adds MaterialButton children to
            // filterContainer.
            val button = binding.filterContainer.getChildAt(i) as MaterialButton
            // Only the button at index pageSize gets the filled theme style. If pageSize is out of
            // range, every button is drawn unselected.
            if (i == pageSize) {
                // 选中状态 - 使用主题色背景
                button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.white)
                button.backgroundTintList = ColorStateList.valueOf(color)
                button.setTextColor(  getColor( R.color.white))
                button.strokeColor = ColorStateList.valueOf(color)
            } else {
                // 未选中状态 - 使用白色背景
                button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.white)
                button.setTextColor(color)
                button.strokeColor = ColorStateList.valueOf(color)
            }
        }
    }

    fun showOperaGrid() {
        binding.categoryProgress.visibility = View.GONE

        // 按id去重
        val seen = HashSet<String>()
        // HashSet.add returns false for an id already seen, so the first occurrence of each id is
        // kept and the original order is preserved.
        val unique = operaItems.filter { seen.add(it.id) }
        operaItems.clear()
        operaItems.addAll(unique)

        // 设置3列网格
        val gridLayoutManager = GridLayoutManager(this, 3)
        binding.episodeList.layoutManager = gridLayoutManager
        operaAdapter.items = operaItems
        operaAdapter.notifyDataSetChanged()

        // 列表为空时显示 sourceContainer，否则隐藏
        if (operaItems.isEmpty()) {
            binding.sourceContainer.visibility = View.VISIBLE
        } else {
            binding.sourceContainer.visibility = View.GONE
        }
    }

    fun showStatusText() {
        binding.secondaryList.visibility = View.GONE
        binding.titleText.visibility = View.VISIBLE
        binding.titleText.text = currentPath2
    }

    /**
     * Same styling rule as applyThemeColors, but for footerContainer. An out-of-range index leaves
     * every button unselected.
     */
    fun highlightCategory(index: Int) {
        val themeName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"
        val themeColor = ThemeColor.entries.find { it.label == themeName } ?: ThemeColor.默认粉
        val color = themeColor.colorValue
        for (i in 0 until binding.footerContainer.childCount) {
            // Every child of footerContainer must be a MaterialButton, or this cast throws.
            val button = binding.footerContainer.getChildAt(i) as MaterialButton
            if (i == index) {
                // 选中状态 - 使用主题色背景
                button.backgroundTintList = ColorStateList.valueOf(color)
                button.setTextColor(  getColor( R.color.white))
                button.strokeColor = ColorStateList.valueOf(color)
            } else {
                // 未选中状态 - 使用白色背景
                button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.white)
                button.setTextColor(color)
                button.strokeColor = ColorStateList.valueOf(color)
            }
        }
    }

}
