/*
 * Dispatches the advanced-settings item clicks and switch changes by their shown title text, so a
 * renamed title stops matching without any error. Item clicks clear caches or data, show the log,
 * or, for any title equal to a theme's displayName, store that theme and rebuild the activity.
 * Switches store their state in AppPrefs' shared preferences as the strings "true" or "false", and
 * update the row's subtitle by position.
 */
package l3

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.yf.yuji.AdvancedSettingsActivity
import com.yf.yuji.世纪设置列表
import q3.AppPrefs
import q3.ThemeColor
import v0.LogFileManager

/**
 * 高级设置的点击与开关事件，按设置项标题处理
 */
class SettingsItemListener(private val activity: AdvancedSettingsActivity) :
    世纪设置列表.OnItemClickListener, 世纪设置列表.OnSwitchChangeListener {

    private fun toast(msg: String) = Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()

    override fun onItemClick(position: Int, title: String) {
        when (title) {
            "清空章节缓存" -> {
                // Only the cache directory's children are removed; the directory itself stays. If
                // listFiles returns null, nothing is deleted, but the toast still appears.
                activity.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                toast("章节缓存已清空")
            }
            "清空我的书架" -> {
                activity.activityHelper.clearPlayRecords()
                toast("书架已清空")
            }
            "初始化数据库" -> {
                activity.activityHelper.resetDatabase()
                toast("数据库已初始化")
            }
            "查看日志" -> {
                val logFile = LogFileManager.getLogFile()
                // A null log file, or one that does not exist, counts as no log, the same as an
                // empty file.
                val text = if (logFile != null && logFile.exists()) logFile.readText() else ""
                if (text.isEmpty()) {
                    toast("暂无异常日志")
                    // This return leaves onItemClick entirely, which ends only this branch because
                    // it is the last step.
                    return
                }
                AlertDialog.Builder(activity)
                    .setTitle("异常日志")
                    .setMessage(text)
                    .setPositiveButton("分享") { _, _ ->
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        // The chooser lets the user pick where to share, and the full log text
                        // travels as EXTRA_TEXT.
                        activity.startActivity(Intent.createChooser(send, "分享日志"))
                    }
                    .setNegativeButton("关闭", null)
                    .show()
            }
            else -> if (ThemeColor.values().any { it.displayName == title }) {
                // 保存主题并重建界面，使主题生效并标记为当前
                AppPrefs.sharedPreferences.edit().putString("主题颜色", title).apply()
                toast("已切换为$title")
                // The toast is shown on the current instance just before recreate rebuilds the
                // activity.
                activity.recreate()
            }
        }
    }

    override fun onSwitchChanged(position: Int, title: String, isChecked: Boolean) {
        when (title) {
            "音频焦点" -> {
                // The value is stored as a string rather than a boolean, so it has to be read back
                // with getString.
                AppPrefs.sharedPreferences.edit().putString("音频焦点", isChecked.toString()).apply()
                activity.settingsList.setSubtitle(position, if (isChecked) "来电等暂停播放，结束后继续播放" else "可与其他应用同时播放音频")
            }
            // 系统设置中修改，返回界面时由 syncPowerManager 同步状态
            "忽略电池优化" -> activity.startActivity(
                if (isChecked) Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName))
                else Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            )
            "异常日志" -> if (isChecked) {
                // When write access is already held, logging starts at once for this row.
                if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    activity.enableExceptionLog(position)
                } else {
                    // 先申请存储权限，结果在 onRequestPermissionsResult 中开启日志
                    activity.pendingLogIndex = position
                    // pendingLogIndex is set before the request, so the result callback knows
                    // which row to turn on.
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), activity.STORAGE_PERMISSION_REQUEST)
                }
            } else {
                // Turning the log off needs no permission. It only stores "false" and updates this
                // row.
                AppPrefs.sharedPreferences.edit().putString("异常日志", "false").apply()
                activity.settingsList.setSubtitle(position, "已关闭")
                toast("异常日志已关闭")
            }
        }
    }
}
