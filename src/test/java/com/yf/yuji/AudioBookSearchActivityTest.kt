/*
 * Runs the search screen end to end against SiteServer: a search from the launch intent, hot and
 * history chips, clearing history, and refusing a blank keyword. History is read straight from the
 * app_settings preferences under search_history_有声书, the key SourceSearchJob writes.
 */
package com.yf.yuji

import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioBookSearchActivityTest {
    /**
     * A getter, so each read fetches the preferences anew.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    /**
     * The sources whose group must appear before a search counts as done; 爱听书网 is not among them.
     */
    private val apiSources = setOf("迷你听书", "哔哩哔哩", "蜻蜓免费", "飞鸟听书", "中文听书")

    @Before
    fun setUp() {
        // SiteServer is started first, before the activity under test sends any request.
        SiteServer.start()
        AppPrefs.initialize(RuntimeEnvironment.getApplication())
    }

    /**
     * search_query carries the launch keyword; null opens the screen with no search.
     */
    private fun open(query: String? = null) = Robolectric.buildActivity(AudioBookSearchActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AudioBookSearchActivity::class.java).putExtra("search_query", query)).setup().get()

    /**
     * Done when every listed source has a group and at least one 中文听书 book has arrived.
     */
    private fun AudioBookSearchActivity.awaitSources() = waitUntil { sources.map { it.name }.containsAll(apiSources) && audioBooks.count { it.source == "中文听书" } > 0 }

    @Test
    fun searchShowsServedBooksRecordsHistoryAndResultOpensPlayer() {
        val activity = open("三国")
        activity.awaitSources()
        // Results are shown and every book carries the served title. The id set checks which
        // served books arrived; toSet merges repeats.
        assertEquals(View.VISIBLE, activity.binding.llSearchResult.visibility)
        assertTrue(activity.audioBooks.all { it.title == "三国演义" })
        assertEquals(setOf("20001", "BV20001"), activity.audioBooks.map { it.id }.toSet())
        // A fresh history holds exactly the keyword, shown as one chip and stored alone.
        waitUntil { activity.binding.cgSearchHistory.texts() == listOf("三国") }
        assertEquals("三国", prefs.getString("search_history_有声书", null))

        // Clicking the first source row must mark its group selected.
        activity.binding.rvSourceList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(activity.sources[0].isSelected)
        val book = activity.audioBooks[0]
        // The first result opens PlayerActivity with the book's id, title, cover, author and
        // source as string extras.
        activity.binding.rvSearchResult.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, next.component?.className)
        assertEquals(listOf(book.id, book.title, book.coverUrl, book.author, book.source),
            listOf("book_id", "book_title", "book_cover", "book_author", "book_source").map { next.getStringExtra(it) })
    }

    @Test
    fun hotAndHistoryChipsSearchAgainAndClearEmptiesHistory() {
        // Seeds one history entry before the screen opens.
        prefs.edit().putString("search_history_有声书", "鬼吹灯").commit()
        val activity = open()
        activity.binding.tvHotSearch.performClick()
        // The hot chips must show the first ten served albums whose cat is not 9, in served order.
        val served = SiteServer.list("albums").filter { it["cat"] != "9" }.map { it.getString("title") }.take(10)
        waitUntil { activity.binding.cgHotSearch.texts() == served }
        activity.binding.tvSearchHistory.performClick()
        // The first history chip puts its keyword in the search box and searches again.
        activity.binding.cgSearchHistory.getChildAt(0).performClick()
        assertEquals("鬼吹灯", activity.binding.etSearch.text.toString())
        activity.awaitSources()
        assertTrue(activity.audioBooks.all { it.title == "鬼吹灯" })
        // Searching a keyword already in history leaves a single entry, not a duplicate.
        assertEquals("鬼吹灯", prefs.getString("search_history_有声书", null))

        // Clearing removes the chips and the key itself, so the read gives null rather than an
        // empty string.
        activity.binding.ivClear.performClick()
        assertEquals(0, activity.binding.cgSearchHistory.childCount)
        assertEquals(null, prefs.getString("search_history_有声书", null))
    }

    @Test
    fun emptyKeywordIsRefused() {
        val activity = open()
        // A keyword made only of a space counts as empty.
        activity.binding.etSearch.setText(" ")
        activity.binding.ivSearch.performClick()
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast())
        // Refused: a toast appears, history stays shown, results stay hidden and nothing is
        // stored.
        assertEquals(View.VISIBLE, activity.binding.svSearchHistory.visibility)
        assertEquals(View.GONE, activity.binding.llSearchResult.visibility)
        assertEquals(null, prefs.getString("search_history_有声书", null))
    }
}
