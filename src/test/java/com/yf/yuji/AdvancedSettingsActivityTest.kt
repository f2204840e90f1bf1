/*
 * Exercises settings rows by clicking them as a user would, then checks what they store and how a
 * freshly opened screen reflects it.
 */
package com.yf.yuji

import android.graphics.drawable.ColorDrawable
import androidx.appcompat.widget.Toolbar
import com.yf.yuji.model.Episode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import q3.AppPrefs
import q3.ThemeColor

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdvancedSettingsActivityTest {
    /**
     * AppPrefs is initialised before each test, since the activity and the assertions read
     * AppPrefs.sharedPreferences.
     */
    @Before
    fun setUp() = AppPrefs.initialize(RuntimeEnvironment.getApplication())

    /**
     * setup runs create, start and resume, so the list rows exist when a test looks them up.
     */
    private fun open() = Robolectric.buildActivity(AdvancedSettingsActivity::class.java).setup().get()

    /**
     * Finds a row by its title's position in itemTitles; the !! fails the test if that row has no
     * view.
     */
    private fun row(activity: AdvancedSettingsActivity, title: String) =
        activity.settingsList.itemViewMap[activity.settingsList.itemTitles.indexOf(title)]!!

    @Test
    fun themeRowStoresThemeAndNextScreenUsesIt() {
        // The stored value is the row's title itself, under 主题颜色.
        row(open(), "深夜黑").performClick()
        assertEquals("深夜黑", AppPrefs.sharedPreferences.getString("主题颜色", null))
        // A new activity must read the stored theme: its toolbar takes ThemeColor.深夜黑's color, and
        // that row's description reads 当前.
        val next = open()
        val toolbar = next.findViewById<Toolbar>(R.id.toolbar)!!
        assertEquals(ThemeColor.深夜黑.color, (toolbar.background as ColorDrawable).color)
        assertEquals("当前", next.settingsList.itemDescriptions[next.settingsList.itemTitles.indexOf("深夜黑")])
    }

    @Test
    fun exceptionLogRowShowsTheStoredSettingAndLeavesTheNextRow() {
        // The setting is stored as the string "true", not a boolean, and the row's subtitle
        // follows it. The next row, 查看日志, must keep its own subtitle.
        AppPrefs.sharedPreferences.edit().putString("异常日志", "true").commit()
        val list = open().settingsList
        assertEquals("已开启，日志保存在昊昊听书文件夹", list.itemSubtitles[list.itemTitles.indexOf("异常日志")])
        assertEquals("查看并分享异常日志文件", list.itemSubtitles[list.itemTitles.indexOf("查看日志")])
    }

    @Test
    fun clearBookshelfEmptiesPlayRecords() {
        val activity = open()
        // One saved record makes the cleared state checkable: the row's click must empty
        // getPlayRecords.
        activity.activityHelper.savePlayRecord(Episode("e1", "b1", "第一集", 1, 0, ""), "书", "", "听书网", "b1", 0L, false, 0L, 0L)
        row(activity, "清空我的书架").performClick()
        assertTrue(activity.activityHelper.getPlayRecords().isEmpty())
    }
}
