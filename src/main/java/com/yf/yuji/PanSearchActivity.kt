/*
 * Hosts a themed in-app browser whose tab strip holds three fixed site tabs followed by one tab
 * per user-saved website. onCreate binds the views, applies colors, wires the fixed buttons and
 * configures the WebView. It then restores the saved list from JSON in the website_data
 * preferences, builds the dynamic tabs and loads the first fixed tab's site. saveWebsites writes
 * the same JSON shape back, refreshQuickButtons rebuilds the dynamic tabs from websites, and
 * selectTab marks one tab as chosen. Both of those last two methods treat the strip's first three
 * children as the fixed tabs.
 */
package com.yf.yuji

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import b3.ThemeManager

import com.yf.yuji.model.Website

import l3.BrowserWebViewClient
import l3.ItemClickListener
import l3.ItemLongClickListener
import l3.NavClickListener

import org.json.JSONArray
import org.json.JSONObject

import q3.AppPrefs
import q3.ThemeColor

class PanSearchActivity : AppCompatActivity() {

    lateinit var webView: WebView
    lateinit var backButton: ImageView
    lateinit var titleView: TextView
    lateinit var addWebsiteButton: ImageView
    
    // 固定按钮
    lateinit var aliSouButton: TextView
    lateinit var maoLiPanButton: TextView
    lateinit var panSoSoButton: TextView
    lateinit var progressBar: ProgressBar
    lateinit var quickButtons: LinearLayout
    /**
     * Sites the user added: onCreate rebuilds this list from preferences, saveWebsites writes it
     * back, and each entry becomes one dynamic tab in refreshQuickButtons.
     */
    val websites = ArrayList<Website>()
    
    // 内置默认网站
    val defaultWebsites = listOf(
        Website("阿里搜", "https://aliso.cc", true),
        Website("狸猫盘搜", "https://www.alipansou.com", false),
        Website("盘搜搜", "https://www.pansoso.com", true)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 应用主题
        ThemeManager.applyTheme(this)
        // The status bar takes its color from ThemeManager's current theme, while the title bar
        // below is colored from the theme name stored in AppPrefs.
        window.statusBarColor = ThemeManager.currentTheme().statusBarColor

        // 设置导航栏颜色
        window.navigationBarColor = resources.getColor(R.color.background, null)

        setContentView(R.layout.activity_pan_search)

        // 初始化视图
        webView = findViewById(R.id.webView)
        backButton = findViewById(R.id.btnBack)
        titleView = findViewById(R.id.tvTitle)
        addWebsiteButton = findViewById(R.id.btnAddWebsite)
        aliSouButton = findViewById(R.id.btnAliSou)
        maoLiPanButton = findViewById(R.id.btnMaoLiPan)
        panSoSoButton = findViewById(R.id.btnPanSoSo)

        progressBar = findViewById(R.id.progressBar)
        quickButtons = findViewById(R.id.quickButtons)
        val titleBar = findViewById<LinearLayout>(R.id.titleBar)
        
        // 设置标题栏背景颜色
        val themeName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"
        // The stored display name is matched against each ThemeColor, and an unknown value falls
        // back to 默认粉 instead of failing.
        val theme = ThemeColor.values().firstOrNull { it.displayName == themeName } ?: ThemeColor.默认粉
        titleBar.setBackgroundColor(theme.color)

        // 初始化按钮点击事件
        backButton.setOnClickListener(NavClickListener(this, 0))

        // Each button gets a NavClickListener with its own index from 0 to 4, and only the index
        // tells the handlers apart, so it must stay matched to its button.
        addWebsiteButton.setOnClickListener(NavClickListener(this, 1))

        aliSouButton.setOnClickListener(NavClickListener(this, 2))

        maoLiPanButton.setOnClickListener(NavClickListener(this, 3))

        panSoSoButton.setOnClickListener(NavClickListener(this, 4))

        // WebView 配置
        webView.settings.apply {
            // JavaScript and DOM storage let script-driven pages run, and overview mode with a
            // wide viewport fits pages to the screen width.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        // 设置 WebView 客户端
        webView.webViewClient = BrowserWebViewClient(this, 2)

        // 读取保存的网站列表
        websites.clear()
        // The list is stored as a JSON array of objects with name, url and removeAds under the
        // websites key, the same shape that saveWebsites writes; with nothing saved, the list
        // stays empty.
        val saved = getSharedPreferences("website_data", Context.MODE_PRIVATE)
            .getString("websites", null)
        if (saved != null) {
            try {
                val jsonArray = JSONArray(saved)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    val savedName = obj.getString("name")
                    val savedUrl = obj.getString("url")
                    val removeAds = obj.getBoolean("removeAds")
                    websites.add(Website(savedName, savedUrl, removeAds))
                }
            } catch (e: Exception) {
                // A malformed array, or an entry missing a key, stops parsing here: entries added
                // before the bad one stay in websites and later ones are dropped.
                e.printStackTrace()
            }
        }

        // 动态添加快速访问按钮
        refreshQuickButtons()

        // 默认加载阿里搜索
        selectTab(aliSouButton)
        // The tabs are built before selection so that the first fixed tab is highlighted, and its
        // page is loaded directly rather than through loadWebsite.
        webView.loadUrl("https://aliso.cc")
    }

    override fun onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only once no
        // earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    fun loadWebsite(website: Website) {
        // 直接加载网址
        webView.loadUrl(website.url)
    }

    /**
     * Serializes every entry of websites and overwrites the previous list; apply() writes
     * asynchronously, so websites must already hold its final contents when this is called.
     */
    fun saveWebsites() {
        val json = JSONArray().apply {
            websites.forEach { site ->
                put(JSONObject().apply {
                    put("name", site.name)
                    put("url", site.url)
                    put("removeAds", site.removeAds)
                })
            }
        }
        getSharedPreferences("website_data", Context.MODE_PRIVATE)
            .edit()
            .putString("websites", json.toString())
            .apply()
    }

    fun refreshQuickButtons() {
        // 清除已有的动态按钮（保留前3个固定按钮）
        while (quickButtons.childCount > 3) {
            quickButtons.removeViewAt(3)
        }

        // 添加新的动态按钮
        websites.forEach { site ->
            val button = TextView(this).apply {
                // Raw int sizes in LayoutParams and setPadding are pixels, not dp: a height of 32
                // px, side margins of 4 px and horizontal padding of 16 px.
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    32
                ).apply {
                    marginStart = 4
                    marginEnd = 4
                }
                layoutParams = params
                text = site.name
                textSize = 12f
                setTextColor(resources.getColor(android.R.color.white, null))
                gravity = android.view.Gravity.CENTER
                background = resources.getDrawable(R.drawable.tab_bg_unselected, null)
                setPadding(16, 0, 16, 0)
                
                // Both handlers receive the activity, this button and its site, so they act on the
                // entry the tab was built from.
                setOnClickListener(ItemClickListener(0, this@PanSearchActivity, this, site))
                
                setOnLongClickListener(ItemLongClickListener(this@PanSearchActivity, site, this))
            }
            quickButtons.addView(button)
        }
    }

    /**
     * Resets every tab to the unselected background before marking button, so at most one tab in
     * the strip looks selected.
     */
    fun selectTab(button: TextView) {
        // 清除所有按钮的选中状态（固定按钮）
        aliSouButton.background = resources.getDrawable(R.drawable.tab_bg_unselected, null)
        maoLiPanButton.background = resources.getDrawable(R.drawable.tab_bg_unselected, null)
        panSoSoButton.background = resources.getDrawable(R.drawable.tab_bg_unselected, null)
        
        // 清除所有动态按钮的选中状态（新增TAB）
        // 动态按钮从quickButtons的index 3开始（前3个是固定按钮）
        for (i in 3 until quickButtons.childCount) {
            // The cast holds because refreshQuickButtons adds only TextViews after index 3.
            val child = quickButtons.getChildAt(i) as TextView
            child.background = resources.getDrawable(R.drawable.tab_bg_unselected, null)
        }

        // 设置当前按钮为选中状态
        button.background = resources.getDrawable(R.drawable.tab_bg_selected, null)
    }
}
