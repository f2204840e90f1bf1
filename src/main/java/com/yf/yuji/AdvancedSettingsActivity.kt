/*
 * Builds an advanced settings screen as one scrolling list of rows grouped under section headers:
 * data-clearing buttons, app switches, a log viewer entry and seven theme choices. onCreate styles
 * the window and toolbar from the current theme, fills the list in a fixed order and hands clicks
 * and switch changes to SettingsItemListener. Switch state comes from AppPrefs strings or from
 * PowerManager, and onResume rereads both so changes made elsewhere appear when the screen
 * returns. Rows are later addressed by position, so the addItem order in onCreate and the indices
 * in the sync methods must agree.
 */
package com.yf.yuji

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import b3.ThemeManager
import l3.SettingsItemListener
import q3.AppPrefs
import r0.ActivityHelper
import v0.LogFileManager

class AdvancedSettingsActivity : AppCompatActivity() {
    /**
     * Assigned once in onCreate; enableExceptionLog and the sync methods update its rows by
     * position index, so none of them may run before onCreate has set it.
     */
    lateinit var settingsList: 世纪设置列表
    lateinit var activityHelper: ActivityHelper
    var pendingLogIndex = -1 // 记录待启用的日志项（权限申请前）
    /**
     * Only permission results carrying this code are handled in onRequestPermissionsResult;
     * results with any other code reach only the superclass call.
     */
    val STORAGE_PERMISSION_REQUEST = 1001 // 存储权限请求码

    companion object {
        const val REQUEST_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status bar follows the current theme, while the navigation bar always uses the app
        // background color whatever theme is chosen.
        window.statusBarColor = ThemeManager.currentTheme().statusBarColor
        window.navigationBarColor = resources.getColor(R.color.background)
        // 设置布局
        ThemeManager.applyTheme(this)
        setContentView(R.layout.activity_advanced_settings)

        // 初始化Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setBackgroundColor(ThemeManager.currentTheme().color)
        toolbar.setTitleTextColor(Color.WHITE)
        // The navigation icon simply closes this screen with finish().
        toolbar.setNavigationOnClickListener{finish()}
        // 初始化ActivityHelper
        activityHelper = ActivityHelper(this, 4)


        // 初始化设置列表
        val container = findViewById<FrameLayout>(R.id.container)!!

        // The list's collections and view map get empty instances here, before any addItem call
        // further down; several of the styles set in this block are overwritten by the two apply
        // blocks that follow.
        settingsList = 世纪设置列表(this).apply {
            // （1）初始化所有集合属性
            itemTypes = mutableListOf()
            itemIcons = mutableListOf()
            itemTitles = mutableListOf()
            itemSubtitles = mutableListOf()
            itemDescriptions = mutableListOf()
            itemSections = mutableListOf()

            // （2）设置默认样式
            titleTextSize = 14
            titleTextColor = Color.BLACK
            subtitleTextSize = 12
            subtitleTextColor = Color.GRAY
            cornerRadius = 15f
            itemMargin = 5
            itemBackgroundColor = Color.WHITE
            strokeColor = Color.GRAY
            strokeWidth = 1
            itemPadding = 15
            headerTextColor = Color.GRAY
            headerTextSize = 14
            switchOnBackground = R.drawable.switch_on_bg
            switchOffBackground = R.drawable.switch_off_bg
            switchOnSlider = R.drawable.switch_on_slider
            switchOffSlider = R.drawable.switch_off_slider
            arrowIcon = R.drawable.ic_arrow_down

            // （3）初始化哈希表
            itemViewMap = hashMapOf()


            // （4）创建滚动列表和内部容器
            hostActivity = this@AdvancedSettingsActivity
            // The ScrollView wraps one vertical LinearLayout so all sections stack and scroll
            // together; the ScrollView is the only child added to the list view itself.
            scrollView = ScrollView(this@AdvancedSettingsActivity).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            }
            contentLayout = LinearLayout(this@AdvancedSettingsActivity).apply {
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                orientation = LinearLayout.VERTICAL // 垂直排列所有区块
            }
            scrollView.addView(contentLayout) // 滚动列表添加内部容器
            addView(scrollView) // 当前布局添加滚动列表
        }
        // 将设置列表添加到界面
        container.addView(settingsList, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // 配置列表样式
        val secondaryColor = Color.parseColor("#757575") // 次要文字颜色
        val dividerColor = Color.parseColor("#E0E0E0") // 边框颜色
        // --- 1. 基础文字配置 ---
        settingsList.apply {
            // These blocks run after the defaults above and take effect: the subtitle color
            // becomes #757575 instead of gray, the stroke color #E0E0E0 instead of gray, and item
            // padding 16 instead of 15; size, corner radius, margin and background repeat the same
            // values.
            titleTextSize = 14
            titleTextColor = Color.BLACK
            subtitleTextSize = 12
            subtitleTextColor = secondaryColor
        }

        // --- 2. 布局与边框配置 ---
        settingsList.apply {
            cornerRadius = 15f
            itemMargin = 5
            itemBackgroundColor = Color.WHITE
            strokeColor = dividerColor
            strokeWidth = 1
            itemPadding = 16
        }

        // Rows are counted from 0 in add order with headers skipped: the three clearing buttons
        // are 0 to 2, audio focus 3, battery 4, exception log 5, view log 6 and the themes 7 to
        // 13.
        settingsList.addSectionHeader("记录管理")
        settingsList.addItem(2, R.drawable.jl, "清空章节缓存", "清除已下载的章节缓存数据", "", "记录管理", false, R.drawable.ic_delete)
        settingsList.addItem(2, R.drawable.jl, "清空我的书架", "清除书架上的所有书籍","",  "记录管理", false,R.drawable.ic_delete)
        settingsList.addItem(2, R.drawable.jl, "初始化数据库", "重置应用数据库到初始状态", "","记录管理", false,R.drawable.ic_delete)
        // 添加“应用管理”区块标题
        settingsList.addSectionHeader("应用管理")

        // 音频焦点开关（本地存储）
        val audioFocusOn = AppPrefs.sharedPreferences.getString("音频焦点", "false").toBoolean()
        // Prefs hold booleans as the strings "true" and "false"; toBoolean yields true only for
        // "true" in any letter case, so a missing key or any other text shows the switch off.
        val audioFocusSub = if (audioFocusOn) "来电等暂停播放，结束后继续播放" else "可与其他应用同时播放音频"
        settingsList.addItem(1,R.drawable.ic_app_manage, "音频焦点", audioFocusSub, "", "应用管理", audioFocusOn, 0)

        // 忽略电量优化开关（系统权限状态同步）
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Battery state is read from the system rather than from prefs, so the row reflects what
        // was set in system settings; syncPowerManager repeats this check on every resume.
        val isWhite = powerManager.isIgnoringBatteryOptimizations(packageName)
        val batterySub = if (isWhite) "已加入电池优化白名单" else "未加入电池优化白名单"
        settingsList.addItem(1, R.drawable.ic_app_manage,"忽略电池优化", batterySub, "", "应用管理", isWhite,0)

        // 异常日志开关
        val logOn = AppPrefs.sharedPreferences.getString("异常日志", "false").toBoolean()
        val logSub = if (logOn) "已开启，日志保存在昊昊听书文件夹" else "已关闭"
        settingsList.addItem(1,R.drawable.ic_app_manage, "异常日志", logSub, "", "应用管理", logOn,0)

        // 查看日志按钮
        settingsList.addItem(2,R.drawable.ic_app_manage, "查看日志", "查看并分享异常日志文件", "", "应用管理", false,0)

        // 主题管理区块（按钮项，切换主题）
        settingsList.addSectionHeader("主题管理")
        // 获取当前选中的主题（本地存储读取，默认"默认粉"）
        val currentThemeName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"
        // 依次添加7个主题项到"主题管理"区块
        settingsList.addItem(
            type = 2,
            iconResId = R.drawable.ic_theme,
            title = "默认粉",
            subtitle = "温馨柔和的粉色主题",
            desc = if (currentThemeName == "默认粉") "当前" else "",
            section = "主题管理",
            isChecked = false,
            offStartIconResId = R.drawable.theme_color_pink
        )

        // Each theme row compares its own title with the stored theme name; only an exact match
        // puts "当前" in desc, and a stored name matching none of the seven leaves every theme row
        // unmarked.
        settingsList.addItem(
            type = 2,
            iconResId = R.drawable.ic_theme,
            title = "默认蓝",
            subtitle = "清新淡雅的蓝色主题",
            desc = if (currentThemeName == "默认蓝") "当前" else "",
            section = "主题管理",
            isChecked = false,
            offStartIconResId = R.drawable.theme_color_blue
        )

        settingsList.addItem(
            type = 2,
            iconResId = R.drawable.ic_theme,
            title = "活力橙",
            subtitle = "热情奔放的橙色主题",
            desc = if (currentThemeName == "活力橙") "当前" else "",
            section = "主题管理",
            isChecked = false,
            offStartIconResId = R.drawable.theme_color_orange
        )

        settingsList.addItem(
            type = 2,
            iconResId = R.drawable.ic_theme,
            title = "森林绿",
            subtitle = "自然舒适的绿色主题",
            desc = if (currentThemeName == "森林绿") "当前" else "",
            section = "主题管理",
            isChecked = false,
            offStartIconResId = R.drawable.theme_color_green
        )

        settingsList.addItem(
            type = 2,
            iconResId = R.drawable.ic_theme,
            title = "玫瑰红",
            subtitle = "浪漫温馨的红色主题",
            desc = if (currentThemeName == "玫瑰红") "当前" else "",
            section = "主题管理",
            isChecked = false,
            offStartIconResId = R.drawable.theme_color_red
        )

        settingsList.addItem(
            type = 2,
            iconResId = R.drawable.ic_theme,
            title = "深邃紫",
            subtitle = "神秘优雅的紫色主题",
            desc = if (currentThemeName == "深邃紫") "当前" else "",
            section = "主题管理",
            isChecked = false,
            offStartIconResId = R.drawable.theme_color_purple
        )

        // This last theme row sits at index 13; all theme rows pass isChecked false and differ
        // only in texts and the drawable given as offStartIconResId.
        settingsList.addItem(
            type = 2,
            iconResId = R.drawable.ic_theme,
            title = "深夜黑",
            subtitle = "护眼舒适的深色主题",
            desc = if (currentThemeName == "深夜黑") "当前" else "",
            section = "主题管理",
            isChecked = false,
            offStartIconResId = R.drawable.theme_color_black
        )

        // 设置点击与开关监听
        settingsList.onItemClickListener = SettingsItemListener(this)
        // Two separate SettingsItemListener instances are created, one for item clicks and one for
        // switch changes, both bound to this activity.
        settingsList.onSwitchChangeListener = SettingsItemListener(this)

    }

    // 开启异常日志并确保日志文件存在
    fun enableExceptionLog(itemIndex: Int) {
        // 1. 保存开关状态到本地存储
        AppPrefs.sharedPreferences.edit().putString("异常日志", "true").apply()
        // 2. 刷新开关状态和副标题
        settingsList.setSubtitle(itemIndex, "已开启，日志保存在昊昊听书文件夹")
        // The pref is written before the row is updated, so a later syncExceptionLog on resume
        // reads the same on state and keeps the row on.
        settingsList.setSwitchChecked(itemIndex, true)
        Toast.makeText(this, "异常日志已开启", Toast.LENGTH_SHORT).show()
        // 3. 确保日志文件存在
        val logFile = LogFileManager.getLogFile()
        // When getLogFile returns null or a file that does not exist, createLogDirectory is
        // called; an existing file is left untouched.
        if (logFile == null || !logFile.exists()) {
            LogFileManager.createLogDirectory()
        }
    }

    // 处理存储权限申请结果
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            var permissionGranted = true
            // Every entry must be PERMISSION_GRANTED for the loop to keep permissionGranted true;
            // an empty grantResults array skips the loop and so counts as granted.
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false
                    break
                }
            }
            // Both branches enable the log with pendingLogIndex; a denial differs only by the
            // extra toast shown first.
            if (permissionGranted) {
                enableExceptionLog(pendingLogIndex)
            } else {
                Toast.makeText(this, "需要存储权限才能保存日志到外部存储", Toast.LENGTH_SHORT).show()
                enableExceptionLog(pendingLogIndex) // 未授权时仍开启日志
            }
        }
    }

    // 同步电池优化状态
    private fun syncPowerManager() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Rereading the system state here lets a change made in system settings while the screen
        // was away show up when onResume runs.
        val isIgnoringBattery = powerManager.isIgnoringBatteryOptimizations(packageName)
        Log.d("电池优化", "当前状态: $isIgnoringBattery")
        // Index 4 is a row position in the list built in onCreate, counted in the order rows were
        // added there (section headers are not counted). Adding, removing or reordering entries before it moves
        // the target row, so this constant must be updated with it.
        settingsList.setSwitchChecked(4, isIgnoringBattery)
        settingsList.setSubtitle(4, if (isIgnoringBattery) "已加入电池优化白名单" else "未加入电池优化白名单")
    }

    // 同步异常日志状态
    private fun syncExceptionLog() {
        // The pref alone decides the row state; the log file check below runs only when the log is
        // on.
        val logOn = AppPrefs.sharedPreferences.getString("异常日志", "false").toBoolean()
        if (logOn) {
            // Index 5 follows the same rule as the index in syncPowerManager and must stay in step
            // with the addItem order in onCreate.
            settingsList.setSubtitle(5, "已开启，日志保存在昊昊听书文件夹")
            settingsList.setSwitchChecked(5, true)
            // 确保文件存在（防止用户删除后状态不同步）
            val logFile = LogFileManager.getLogFile()
            if (logFile == null || !logFile.exists()) {
                LogFileManager.createLogDirectory()
            }
        } else {
            settingsList.setSubtitle(5, "已关闭")
            settingsList.setSwitchChecked(5, false)
        }
    }

    // ====== 生命周期：界面恢复时同步所有状态 ======
    override fun onResume() {
        // This also runs right after onCreate on first start, so rows 4 and 5 are set a second
        // time just after being built.
        super.onResume()
        syncPowerManager() // 同步电池优化
        syncExceptionLog() // 同步异常日志
    }
}
