/*
 * Maps the name saved under 主题颜色 to a ThemeColor by displayName, reading AppPrefs again on each
 * call, and copies that theme's status bar color onto the given activity's window.
 */
package b3

import android.app.Activity
import q3.AppPrefs
import q3.ThemeColor

/**
 * 主题管理：读取本地保存的主题颜色并应用到界面
 */
object ThemeManager {
    // 当前主题，未保存或名称未知时为默认粉
    fun currentTheme(): ThemeColor {
        val themeName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"
        return ThemeColor.values().find { it.displayName == themeName } ?: ThemeColor.默认粉
    }

    // 应用主题：状态栏使用主题的状态栏颜色
    fun applyTheme(activity: Activity) {
        activity.window.statusBarColor = currentTheme().statusBarColor
    }
}
