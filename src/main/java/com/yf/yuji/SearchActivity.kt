/*
 * Sets up a themed search screen whose behavior depends on the type extra. For 戏曲, the text field
 * is disabled and a fixed list of genre chips is shown, and onCreate then returns early, so no
 * coroutine, clear button or editor listener is set up. Other types show their saved history as
 * chips, launch a search coroutine, and let the user clear the history or search from the
 * keyboard. History is one |-joined string per type under search_history_<type> in app_settings.
 */
package com.yf.yuji

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.yf.yuji.databinding.ActivitySearchBinding

import l3.HistoryCallback
import l3.LazyFactory
import l3.SearchClickListener
import l3.SearchCoroutine
import l3.SearchEditorActionListener

import q3.AppPrefs
import q3.ThemeColor

import t3.CoroutineBuilders
import t3.CoroutineScopes
import t3.DispatcherHolder

class SearchActivity : AppCompatActivity() {

    lateinit var binding: ActivitySearchBinding
    /**
     * LazyFactory creates the client only when its value is first read.
     */
    val httpClient = lazy(LazyFactory(3))
    val searchUrl = "http://api.example/app/shujuku/search_api.php"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 应用主题颜色到状态栏
        val themeName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"
        // Falls back to 默认粉 when the stored name matches no ThemeColor.
        val theme = ThemeColor.values().find { it.displayName == themeName } ?: ThemeColor.默认粉
        window.statusBarColor = theme.statusBarColor

        // 设置导航栏颜色
        window.navigationBarColor = resources.getColor(R.color.background, null)

        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 获取搜索类型，默认为电台
        val searchType = intent.getStringExtra("type") ?: "电台"

        // 设置提示文字
        binding.etSearch.hint = "搜索$searchType..."
        binding.tvHistoryTitle.text = "搜索${searchType}记录"
        
        // 戏曲类型不能直接搜索，显示预设分类
        if (searchType == "戏曲") {
            // 戏曲类型：显示传统类型，不能搜索输入
            binding.etSearch.isEnabled = false
            binding.etSearch.isFocusable = false
            binding.etSearch.isFocusableInTouchMode = false
            binding.ivClear.visibility = android.view.View.GONE
            
            // 显示预设的剧类别
            val hotTypes = listOf(
                "豫剧", "曲剧", "越调", "京剧", "评剧", 
                "河南坠子", "黄梅戏", "越剧", "秦腔", "昆曲",
                "苏州评弹", "沪剧", "粤剧", "晋剧", "莲花落",
                "太平歌词", "相声", "小品", "二人转", "二人台",
                "民间小调", "曲苑杂坛", "梨园春"
            )
            // Preset genre chips pass 1 as the last HistoryCallback argument, while history chips
            // in loadSearchHistory pass 0.
            val callback: (String) -> Unit = HistoryCallback(this, searchType, 1)
            addChips(binding.cgSearchHistory, hotTypes, callback)
            
            // 返回按钮
            binding.ivBack.setOnClickListener(SearchClickListener(this, 0))
            return  // 直接返回，不执行后续的加载搜索历史逻辑
        } else {
            // 其他类型：加载搜索历史（正常流程）
            loadSearchHistory(searchType)
        }

        // 启动协程
        CoroutineBuilders.launch(
            CoroutineScopes.scopeOf(DispatcherHolder.dispatcher),
            null,
            SearchCoroutine(this, searchType, null),
            3
        )

        // 返回按钮
        binding.ivBack.setOnClickListener(SearchClickListener(this, 1))

        // 清除按钮
        binding.ivClear.setOnClickListener {
            // Clears only this type's key and the chips on screen, so other types' history is
            // untouched.
            getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().remove("search_history_$searchType").apply()
            binding.cgSearchHistory.removeAllViews()
        }

        // 搜索框回车事件
        binding.etSearch.setOnEditorActionListener(SearchEditorActionListener(this, searchType))
    }

    fun loadSearchHistory(type: String) {
        // 从SharedPreferences加载搜索历史
        val sharedPref = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val historyKey = "search_history_$type"
        val historyStr = sharedPref.getString(historyKey, "")
        // A missing or empty value gives no chips; otherwise a value such as "a|b" yields the
        // chips a and b in stored order.
        val history = if (historyStr.isNullOrEmpty()) {
            emptyList()
        } else {
            historyStr.split("|")
        }

        // 定义点击回调
        val callback: (String) -> Unit = HistoryCallback(this, type, 0)

        // 添加到Chip组
        addChips(binding.cgSearchHistory, history, callback)
    }

    fun addChips(chipGroup: ChipGroup, items: List<String>, callback: (String) -> Unit) {
        // Chips are appended after the existing children without clearing them, and each click
        // passes that chip's own text to callback.
        items.forEach { item ->
            val chip = Chip(this).apply {
                text = item
                isClickable = true
                isFocusable = true
                setChipBackgroundColorResource(R.color.gray_light)
                setTextColor(resources.getColor(R.color.text_primary, theme))
                setOnClickListener {
                    callback.invoke(item)
                }
            }
            chipGroup.addView(chip)
        }
    }
}
