/*
 * Exercises MainActivity without the network: tab switching, radio and music favourites, the local
 * books folder, search intents, the bottom player's playlist dialog, saved websites, opening a
 * book from a parsed page, and the double-back exit. Most tests use the activity built in start(),
 * drive it through clicks and direct calls, and run the main looper so posted work lands before
 * they assert. A test that needs another starting state, such as its own site config or a search
 * intent, writes prefs or builds an intent and then constructs the activity again. Saved
 * favourites and websites are read back through a fresh load or a rebuilt activity, which shows
 * that they were stored.
 */
package com.yf.yuji

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.yf.yuji.fragment.MusicFragment
import com.yf.yuji.model.Music
import com.yf.yuji.model.RadioStation
import java.io.File
import n3.PlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import q3.AppPrefs

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        AppPrefs.initialize(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Runs the main looper until the background loads have posted their results. */
    private fun waitFor(condition: () -> Boolean) {
        // At most 100 rounds of 20 ms, about 2 seconds. It returns without failing, and the
        // assertion that follows reports a timeout.
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun homeTabShowsTheSiteButtonsAndCategoriesOfTheConfig() {
        // Builds one site entry in the config's JSON shape; entries differ only in name and
        // category, and the URLs and paging template are shared.
        val site = { name: String, cat: String ->
            "{\"wangzhan\":\"$name\",\"wangzhi\":\"https://wanjie.example/\",\"bianma\":\"UTF-8\",\"shouye\":\"https://wanjie.example/\"," +
                "\"fenye\":\"https://wanjie.example/list/[分类]/page/[页码]\",\"categories\":[{\"name\":\"$cat\",\"categoryId\":\"1\"}]}"
        }
        // Three sites are configured, but 分类电台 gets no button: the bar shows the shelf button
        // followed by the other two, in config order.
        val docs = org.json.JSONArray(listOf(site("完结听书", "玄幻"), site("分类电台", "新闻"), site("示例听书", "评书")))
        // The entries go into a docs array inside one object under the 网站数据 key, and the commit
        // finishes before the activity is rebuilt.
        AppPrefs.sharedPreferences.edit().putString("网站数据", org.json.JSONObject().put("docs", docs).toString()).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val buttons = (0 until activity.binding.filterContainer.childCount).map { (activity.binding.filterContainer.getChildAt(it) as MaterialButton).text.toString() }
        assertEquals(listOf("我的书架", "完结听书", "示例听书"), buttons)
        assertEquals("完结听书", activity.currentSite)
        assertEquals("玄幻", activity.categoryAdapter.getSelectedName())
        // The first site becomes current, and its paging template is kept with the [分类] and [页码]
        // placeholders still unfilled.
        assertEquals("https://wanjie.example/list/[分类]/page/[页码]", activity.pageUrlTemplate)
    }

    @Test
    fun tabsSwitchAndShowTheirLists() {
        val b = activity.binding
        // The view at index i is the one that only tab i shows, so each view can be checked
        // against every tab.
        val lists = listOf(b.primaryList, b.playlistRecycler, b.historyContainer, b.episodeList, b.tabContainer, b.webContainer)
        // Visits tabs 1 to 5 and ends on 0, so tab 0 is also checked after the activity has left
        // it and come back.
        for (tab in listOf(1, 2, 3, 4, 5, 0)) {
            b.categoryTabs.getTabAt(tab)!!.select()
            ShadowLooper.idleMainLooper()
            lists.forEachIndexed { i, view -> assertEquals("tab $tab list $i", i == tab, view.visibility == View.VISIBLE) }
            // The search bar is visible only on tabs 1 to 4.
            assertEquals(tab in 1..4, b.searchContainer.visibility == View.VISIBLE)
            // Each tab has its own opening state. Radio opens on favourite stations and music adds
            // the music fragment. Opera defaults to 豫剧 and any platform, and searches through
            // SearchActivity with type 戏曲. Files show the books path and search through
            // PanSearchActivity. Web shows one footer button per built-in website, and home shows
            // the shelf button first.
            when (tab) {
                1 -> assertEquals("收藏电台", activity.categoryAdapter.getSelectedName())
                2 -> assertTrue(activity.supportFragmentManager.findFragmentByTag("music_fragment") is MusicFragment)
                3 -> {
                    assertEquals("豫剧", (b.filterContainer.getChildAt(0) as MaterialButton).text)
                    assertEquals("不限平台", activity.categoryAdapter.getSelectedName())
                    b.searchContainer.performClick()
                    val search = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
                    assertEquals(SearchActivity::class.java.name, search.component!!.className)
                    assertEquals("戏曲", search.getStringExtra("type"))
                }
                4 -> {
                    assertEquals(">我的书籍>", b.titleText.text.toString())
                    b.searchContainer.performClick()
                    assertEquals(PanSearchActivity::class.java.name, org.robolectric.Shadows.shadowOf(activity).nextStartedActivity.component!!.className)
                }
                5 -> assertEquals(activity.builtInWebsites.size, b.footerContainer.childCount)
                0 -> assertEquals("我的书架", (b.filterContainer.getChildAt(0) as MaterialButton).text)
            }
        }
    }

    @Test
    fun radioFavouriteIsSavedListedAndRemoved() {
        activity.binding.categoryTabs.getTabAt(1)!!.select()
        ShadowLooper.idleMainLooper()
        // The station is added straight to the list, so its favourite icon can be clicked without
        // a network load.
        activity.radioStations.add(RadioStation("r1", "新闻台", "", "", "整点新闻", "", "https://x/r1.mp3"))
        activity.radioStationAdapter.notifyDataSetChanged()
        // Clicking ivFavorite on row 0 saves the station. loadRadioFavorites then lists only saved
        // stations, flagged as favourite. A second click removes it, so the reload comes back
        // empty.
        activity.binding.playlistRecycler.clickRow(0, R.id.ivFavorite)

        activity.loadRadioFavorites()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("r1"), activity.radioStations.map { it.id })
        assertTrue(activity.radioStations[0].isFavorite)
        assertEquals(1, activity.binding.playlistRecycler.adapter!!.itemCount)

        activity.binding.playlistRecycler.clickRow(0, R.id.ivFavorite)
        activity.loadRadioFavorites()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.radioStations.isEmpty())
    }

    @Test
    fun musicFavouriteIsSavedListedAndRemoved() {
        activity.binding.categoryTabs.getTabAt(2)!!.select()
        ShadowLooper.idleMainLooper()
        val fragment = activity.supportFragmentManager.findFragmentByTag("music_fragment") as MusicFragment
        // The same cycle as for radio: save, list with the favourite flag, remove, and then the
        // empty view shows.
        activity.showMusicList(listOf(Music("m1", "茉莉花", "民歌", "")))
        fragment.binding.rvMusicList.clickRow(0, R.id.ivFavorite)

        activity.loadMusicFavorites()
        assertEquals(listOf("m1"), activity.musicList.map { it.id })
        assertTrue(activity.musicList[0].isFavorite)
        assertEquals(View.VISIBLE, fragment.binding.rvMusicList.visibility)

        fragment.binding.rvMusicList.clickRow(0, R.id.ivFavorite)
        activity.loadMusicFavorites()
        assertTrue(activity.musicList.isEmpty())
        assertEquals(View.VISIBLE, fragment.binding.musicEmptyView.visibility)
    }

    /**
     * Creates under the books root two folders, an audio file, a text file and a nested folder
     * with a file. This lets the listing be checked for folder-first order and for which files it
     * keeps.
     */
    private fun makeBooks(): File {
        val root = File(AppPrefs.rootPath + "我的书籍")
        File(root, "b书/第一章").mkdirs()
        File(root, "a书").mkdirs()
        File(root, "b.mp3").writeText("")
        File(root, "a.txt").writeText("")
        File(root, "b书/01.mp3").writeText("")
        return root
    }

    @Test
    fun filesTabListsFoldersFirstAndMovesThePath() {
        makeBooks()
        activity.binding.categoryTabs.getTabAt(4)!!.select()
        // Three entries, not four: a.txt is left out, the folders come first in name order, and
        // b.mp3 follows them.
        waitFor { activity.fileItems.size == 3 }
        assertEquals(listOf("a书", "b书", "b.mp3"), activity.fileItems.map { it.name })
        assertEquals(">我的书籍>", activity.displayPath)

        // Row 1 is b书. Entering it adds a segment to the display path, and back goes up one level
        // instead of leaving tab 4.
        activity.binding.tertiaryList.clickRow(1)
        waitFor { activity.fileItems.size == 2 }
        assertEquals(">我的书籍>b书>", activity.displayPath)
        assertEquals(listOf("第一章", "01.mp3"), activity.fileItems.map { it.name })

        activity.onBackPressed()
        waitFor { activity.fileItems.size == 3 }
        assertEquals(">我的书籍>", activity.displayPath)
        assertEquals(4, activity.binding.categoryTabs.selectedTabPosition)
    }

    @Test
    fun audioFileClickSetsThePlaylistAndShowsTheBottomPlayer() {
        val root = makeBooks()
        activity.binding.categoryTabs.getTabAt(4)!!.select()
        waitFor { activity.fileItems.size == 3 }
        activity.binding.tertiaryList.clickRow(2)
        assertEquals(listOf("b.mp3"), PlayerManager.playList.map { it.title })
        assertEquals("file://" + File(root, "b.mp3").path, PlayerManager.playList[0].audioUrl)
        assertEquals(View.VISIBLE, activity.binding.bottomPlayer.visibility)
    }

    @Test
    fun musicSearchIntentOpensTheMusicTabOnTheSearchResults() {
        // A music search intent opens tab 2 on the 搜索结果 entry and keeps the keyword. Idling the
        // looper first runs the work posted during setup.
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("search_type", "音乐").putExtra("keyword", "茉莉花")
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(2, activity.binding.categoryTabs.selectedTabPosition)
        assertEquals("搜索结果", activity.categoryAdapter.getSelectedName())
        assertEquals("茉莉花", activity.searchKeyword)
        assertTrue(activity.musicAdapter != null)
    }

    @Test
    fun playlistButtonOpensThePlaylistDialog() {
        val book = com.yf.yuji.model.AudioBook("r", "电台", "", "", "电台", 2)
        // Two radio items are queued with index 1 current. The dialog should title the current
        // item and list both.
        PlayerManager.setPlaylist(listOf(
            com.yf.yuji.model.PlaylistItem("r1", "新闻台", "https://x/r1.mp3", artist = "电台"),
            com.yf.yuji.model.PlaylistItem("r2", "音乐台", "https://x/r2.mp3", artist = "电台")
        ), 1, book)
        // Called after setPlaylist, so the bottom player reflects the new queue before its
        // playlist button is clicked.
        activity.updateBottomPlayer()
        activity.binding.bottomPlayer.findViewById<View>(R.id.ivPlaylist).performClick()
        ShadowLooper.idleMainLooper()

        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("音乐台", dialog.findViewById<android.widget.TextView>(R.id.tvCurrentTitle).text.toString())
        assertEquals(2, dialog.findViewById<RecyclerView>(R.id.rvPlaylist).adapter!!.itemCount)
    }

    @Test
    fun webTabAddsASavedWebsiteButton() {
        activity.binding.categoryTabs.getTabAt(5)!!.select()
        // The right icon on the web tab opens the add-site dialog. Confirming it appends one
        // footer button after the built-in ones.
        activity.binding.rightIcon.performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.findViewById<android.widget.EditText>(R.id.etName)!!.setText("我的站")
        dialog.findViewById<android.widget.EditText>(R.id.etUrl)!!.setText("https://wanjie.example/")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.builtInWebsites.size + 1, activity.binding.footerContainer.childCount)

        // A newly built activity still shows the added site as the last button, so it was stored
        // and not only drawn.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.categoryTabs.getTabAt(5)!!.select()
        val last = activity.binding.footerContainer.getChildAt(activity.binding.footerContainer.childCount - 1) as MaterialButton
        assertEquals("我的站", last.text.toString())
    }

    @Test
    fun bookOfThePageOpensThePlayerWithItsExtras() {
        activity.currentSite = "酷我畅听"
        // A 酷我畅听 page answer is parsed directly, with no network. The books sit under data.data,
        // and each entry's albumName and albumId become the title and id passed to PlayerActivity.
        // The source extra is 迷你听书, not the site name.
        activity.handlePageSource(0, "{\"data\":{\"data\":[{\"albumName\":\"三国演义\",\"albumId\":\"k1\",\"coverImg\":\"c.jpg\",\"songTotal\":\"12\",\"finished\":\"1\"}]}}")
        activity.binding.primaryList.clickRow(0)
        val started = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        assertEquals("k1", started.getStringExtra("book_id"))
        assertEquals("三国演义", started.getStringExtra("book_title"))
        assertEquals("迷你听书", started.getStringExtra("book_source"))
    }

    @Test
    fun backTwiceWithinTwoSecondsFinishes() {
        // The first back only shows a toast and leaves the activity running; a second back right
        // after finishes it.
        activity.onBackPressed()
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
