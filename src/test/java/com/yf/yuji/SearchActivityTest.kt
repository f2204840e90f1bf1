/*
 * Tests SearchActivity as opened with a "type" extra. It loads hot words from SiteServer and keeps
 * a per-type search history in the "app_settings" preferences. On a search it starts MainActivity
 * with the type and the trimmed keyword, then finishes. The history is a pipe-joined string under
 * "search_history_" plus the type, most recent first. waitUntil and texts are top-level helpers
 * that poll the looper and read chip labels.
 */
package com.yf.yuji

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import q3.AppPrefs
import stubs.SiteServer

/** Idles the main looper until the condition holds (network answers arrive on other threads). */
fun waitUntil(cond: () -> Boolean) {
    // The deadline is 15 s; once it passes, check throws IllegalStateException with "timed out".
    val end = System.currentTimeMillis() + 15000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs posted results first, then sleeps 20 ms so background threads can post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * Assumes every child is a TextView, which holds for Chip; the order follows the child order.
 */
fun ChipGroup.texts() = (0 until childCount).map { (getChildAt(it) as android.widget.TextView).text.toString() }

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchActivityTest {
    /**
     * A getter, so the preferences are fetched afresh on every access.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        SiteServer.start()
        AppPrefs.initialize(RuntimeEnvironment.getApplication())
    }

    /**
     * type may be null, which tests the default the activity picks when no type is passed.
     */
    private fun open(type: String?) = Robolectric.buildActivity(SearchActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra("type", type)).setup().get()

    private fun handedOver(activity: SearchActivity, type: String, keyword: String) {
        // nextStartedActivity removes the intent it returns, so this check works once per launch.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals(type, next.getStringExtra("search_type"))
        assertEquals(keyword, next.getStringExtra("keyword"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchShowsServedHotWordsRecordsKeywordAndHandsItToMain() {
        val activity = open("音乐")
        val songs = SiteServer.list("songs").map { it.getString("name") }
        waitUntil { activity.binding.cgHotSearch.childCount > 0 }
        // Only the first ten served song names appear, in served order.
        assertEquals(songs.take(10), activity.binding.cgHotSearch.texts())
        // Padded with spaces to check that the keyword is trimmed before it is handed over and
        // stored.
        activity.binding.etSearch.setText(" ${songs[0]} ")
        activity.binding.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        handedOver(activity, "音乐", songs[0])
        assertEquals(songs[0], prefs.getString("search_history_音乐", null))
    }

    @Test
    fun historyChipSearchesAgainAndClearEmptiesIt() {
        prefs.edit().putString("search_history_电台", "甲|乙").commit()
        // With no type, the screen falls back to the radio type, as its title and the history it
        // lists show.
        val first = open(null)
        assertEquals("搜索电台记录", first.binding.tvHistoryTitle.text.toString())
        assertEquals(listOf("甲", "乙"), first.binding.cgSearchHistory.texts())
        // Tapping the second chip searches it again and moves it to the front, so "甲|乙" becomes
        // "乙|甲".
        first.binding.cgSearchHistory.getChildAt(1).performClick()
        handedOver(first, "电台", "乙")
        assertEquals("乙|甲", prefs.getString("search_history_电台", null))

        val second = open("电台")
        second.binding.ivClear.performClick()
        assertEquals(0, second.binding.cgSearchHistory.childCount)
        // Clear removes the key itself rather than storing an empty string.
        assertNull(prefs.getString("search_history_电台", null))
    }

    @Test
    fun emptyKeywordIsRefused() {
        val activity = open("音乐")
        activity.binding.etSearch.setText("  ")
        activity.binding.etSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
        assertNull(prefs.getString("search_history_音乐", null))
    }

    @Test
    fun operaTypeOffersPresetTypesWithoutHistory() {
        val activity = open("戏曲")
        // The opera type disables typing and fills the history group with preset genres instead.
        // The fourth preset is handed over without being recorded.
        assertFalse(activity.binding.etSearch.isEnabled)
        assertEquals("豫剧", activity.binding.cgSearchHistory.texts()[0])
        activity.binding.cgSearchHistory.getChildAt(3).performClick()
        handedOver(activity, "戏曲", "京剧")
        assertNull(prefs.getString("search_history_戏曲", null))
    }
}
