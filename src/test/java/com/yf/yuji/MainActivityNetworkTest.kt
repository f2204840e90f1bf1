/*
 * Drives MainActivity end to end against the local SiteServer, clicking rows and buttons as a user
 * would and polling the main looper until background loads post their results. Each test first
 * seeds the server's site config into AppPrefs and then builds the activity, so the site buttons
 * and categories come from that config. The tests cover the home tab's categories, paging,
 * category switch and play-record shelf; listing and playing a book for each site; radio browsing
 * and the favourite broadcast; and the music, opera and radio search intents. PlayerManager is
 * reached statically and is not torn down with the activity, so playback is stopped after each
 * test and listPageAndPlay clears the queue first.
 */
package com.yf.yuji

import android.content.Intent
import android.view.View
import apex.haitang.core.u64adu653eu5668.Media3u64adu653eu670du52a1
import com.google.android.material.button.MaterialButton
import com.yf.yuji.model.Episode
import java.io.File
import n3.PlayerManager
import org.junit.After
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
import org.robolectric.shadows.ShadowLooper
import q3.AppPrefs
import r0.ActivityHelper
import stubs.SiteServer

/** MainActivity's network jobs, over the network to the content-sites stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MainActivityNetworkTest {
    /**
     * search() replaces this with an activity rebuilt from a search intent; start() builds the
     * first one.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The server must be running before its config file is read, and the config is written
        // with commit() rather than apply() so it is already stored when the activity is built on
        // the next line.
        SiteServer.start()
        AppPrefs.initialize(RuntimeEnvironment.getApplication())
        val config = File(SiteServer.dir, "app-config.json").readText()
        AppPrefs.sharedPreferences.edit().putString("网站数据", config).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * PlayerManager keeps its state across activities, so stopping here keeps one test's playback
     * from running into the next.
     */
    @After
    fun stop() = PlayerManager.stopPlayback()

    /**
     * Polls up to 300 times, running pending main-looper work and then sleeping 20 ms, which gives
     * a condition about 6 seconds; on timeout it returns quietly, and the assertion that follows
     * reports the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun homeTabLoadsCategoriesPagesAndTheShelf() {
        // With the seeded config, the first site and its first category are chosen on start, and
        // the first page holds three books.
        assertEquals("酷我畅听", activity.currentSite)
        assertEquals(3, activity.categoryAdapter.itemCount)
        assertEquals("玄幻", activity.categoryAdapter.getSelectedName())
        waitFor { activity.audioBookList.size == 3 }
        assertEquals(listOf("斗破苍穹", "凡人修仙传", "诛仙"), activity.audioBookList.map { it.title })
        // A 10 px downward scroll on the primary list asks for the next page: the page counter
        // moves to 2, and page 2's two books are appended after the first three rather than
        // replacing them.
        MainActivityScrollListener(activity).onScrolled(activity.binding.primaryList, 0, 10)
        waitFor { activity.audioBookList.size > 3 }
        assertEquals(2, activity.currentPage)
        assertEquals(listOf("斗破苍穹", "凡人修仙传", "诛仙", "雪中悍刀行", "完美世界"), activity.audioBookList.map { it.title })

        // Row 1 of the category list selects the second category, whose three books replace the
        // list.
        activity.binding.secondaryList.clickRow(1)
        waitFor { activity.audioBookList.firstOrNull()?.title == "三国演义" }
        assertEquals(listOf("三国演义", "水浒传", "隋唐演义"), activity.audioBookList.map { it.title })

        // A play record saved through ActivityHelper should appear once the first filter button,
        // the shelf, is clicked; the category strip then shows 播放记录 and the adapter holds only
        // that book's id.
        ActivityHelper(activity, 4).savePlayRecord(Episode("e1", "20001", "第1集", 1, 0, ""), "三国演义", "", "酷我畅听", "20001", 0, false, 0, 0)
        activity.binding.filterContainer.getChildAt(0).performClick()
        assertEquals("播放记录", activity.categoryAdapter.getSelectedName())
        assertEquals(listOf("20001"), activity.audioBookAdapter.books.map { it.id })
    }

    /** Clicks the site's button, pages once, opens the first book and waits for its first chapter to play. */
    private fun listPageAndPlay(site: String) {
        // Deleting the cached episode lists and clearing the queue make the chapters come from the
        // server, not from a list an earlier run left behind.
        File(RuntimeEnvironment.getApplication().cacheDir, "episodes").deleteRecursively()
        PlayerManager.stop()
        PlayerManager.clearPlaylist()
        // The default site's first page is awaited before switching, so the next check sees the
        // chosen site's answer and not a late one for the default site.
        waitFor { activity.audioBookList.size == 3 }
        val bar = activity.binding.filterContainer
        (0 until bar.childCount).map { bar.getChildAt(it) as MaterialButton }.first { it.text == site }.performClick()
        // A lambda, so each poll reads the current list rather than a snapshot.
        val titles = { activity.audioBookList.map { it.title } }
        // Every site on the server serves the same three titles on page 1 and two more on page 2,
        // so one expected list covers all five site buttons.
        waitFor { titles() == listOf("斗破苍穹", "凡人修仙传", "诛仙") }
        assertEquals(listOf("斗破苍穹", "凡人修仙传", "诛仙"), titles())
        MainActivityScrollListener(activity).onScrolled(activity.binding.primaryList, 0, 10)
        waitFor { titles().size > 3 }
        assertEquals(listOf("斗破苍穹", "凡人修仙传", "诛仙", "雪中悍刀行", "完美世界"), titles())

        // Clicking the first book only records a started intent; Robolectric does not launch it,
        // so PlayerActivity is built here from that recorded intent.
        activity.binding.primaryList.clickRow(0)
        Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        // Both playing and a non-empty audio URL are awaited, so the checks below see the first
        // chapter with its address already set.
        waitFor { PlayerManager.isPlaying() && PlayerManager.getCurrentAudioUrl().isNotEmpty() }
        assertEquals("斗破苍穹 第1集", PlayerManager.currentEpisode!!.title)
        assertTrue(PlayerManager.isPlaying())
        // Chapter ids join the book id 10001 with a three-digit episode number, so chapter 1's
        // file ends in 10001001.mp3.
        assertTrue(PlayerManager.getCurrentAudioUrl().endsWith("10001001.mp3"))
    }

    @Test
    fun kuwoBookOpenedFromTheListPlays() = listPageAndPlay("酷我畅听")

    @Test
    fun freeSiteListsItsBooksAndOneOfThemPlays() = listPageAndPlay("免费听书")

    @Test
    fun finishedSiteListsItsBooksAndOneOfThemPlays() = listPageAndPlay("完结听书")

    @Test
    fun zhongwenSiteListsItsBooksAndOneOfThemPlays() = listPageAndPlay("中文听书")

    @Test
    fun ruleDrivenSiteListsItsBooksAndOneOfThemPlays() = listPageAndPlay("通用网站")

    @Test
    fun radioTabListsCategoriesLocalRadioAndPlaysAStation() {
        // Tab 1 is the radio tab; its category strip holds six entries once it has loaded.
        activity.binding.categoryTabs.getTabAt(1)!!.select()
        waitFor { activity.categoryAdapter.itemCount == 6 }
        val names = { activity.radioStations.map { it.name } }
        // Row 3 of the strip lists three news stations, and clicking a station plays it at once.
        // Rows 1 and 2 both show the region list, and clicking a region row in the station list
        // opens that region's stations.
        activity.binding.secondaryList.clickRow(3)
        waitFor { names() == listOf("北京新闻广播", "上海新闻广播", "河南新闻广播") }
        assertEquals(listOf("北京新闻广播", "上海新闻广播", "河南新闻广播"), names())
        activity.binding.playlistRecycler.clickRow(0)
        assertTrue(PlayerManager.isPlaying())
        assertEquals("https://live.xmcdn.com/live/1001/64.m3u8", PlayerManager.getCurrentAudioUrl())
        activity.binding.secondaryList.clickRow(1)
        waitFor { names() == listOf("北京", "上海", "河南") }
        activity.binding.playlistRecycler.clickRow(2)
        waitFor { names() == listOf("河南新闻广播", "河南交通广播") }
        assertEquals(listOf("河南新闻广播", "河南交通广播"), names())
        activity.binding.secondaryList.clickRow(2)
        waitFor { names() == listOf("北京", "上海", "河南") }
        activity.binding.playlistRecycler.clickRow(1)
        waitFor { names() == listOf("上海新闻广播", "上海流行音乐") }
        assertEquals(listOf("上海新闻广播", "上海流行音乐"), names())

        // Playing the second Shanghai station makes the whole shown list the queue, with the index
        // on the clicked row, and brings up the bottom player.
        activity.binding.playlistRecycler.clickRow(1)
        assertEquals(listOf("上海新闻广播", "上海流行音乐"), PlayerManager.playList.map { it.title })
        assertEquals(1, PlayerManager.currentIndex)
        assertTrue(PlayerManager.isPlaying())
        assertEquals("https://lhttp.qingting.fm/live/2002/64k.mp3", PlayerManager.getCurrentAudioUrl())
        assertEquals(View.VISIBLE, activity.binding.bottomPlayer.visibility)
    }

    @Test
    fun notificationFavouriteKeepsThePlayingStationAndTakesItOutAgain() {
        activity.binding.categoryTabs.getTabAt(1)!!.select()
        waitFor { activity.categoryAdapter.itemCount == 6 }
        activity.binding.secondaryList.clickRow(3)
        waitFor { activity.radioStations.size == 3 }
        activity.binding.playlistRecycler.clickRow(0)
        // The service is created so the favourite broadcast has an effect. At the end, playback
        // stops before the service is destroyed.
        val service = Robolectric.buildService(Media3u64adu653eu670du52a1::class.java).create()
        val app = RuntimeEnvironment.getApplication()
        // Sends the favourite action, lets the main looper deliver it, then opens the favourites
        // entry (row 0) and returns the names listed there.
        fun favourite(): List<String> {
            app.sendBroadcast(Intent("apex.haitang.core.播放器.ACTION_FAVORITE").setPackage(app.packageName))
            ShadowLooper.idleMainLooper()
            activity.binding.secondaryList.clickRow(0) // 收藏电台
            return activity.radioStations.map { it.name }
        }
        // The same action toggles: the first call adds the playing station, and the second takes
        // it out again.
        assertEquals(listOf("北京新闻广播"), favourite())
        assertEquals(emptyList<String>(), favourite())
        // As when leaving the app: the player goes before the service.
        PlayerManager.stopPlayback()
        service.destroy()
    }

    /**
     * Rebuilds the activity with the extras a search screen sends. The type picks the tab: 音乐
     * gives music, 戏曲 gives opera and 电台 gives radio.
     */
    private fun search(type: String, keyword: String) {
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("search_type", type).putExtra("keyword", keyword)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun aSearchedSongAndASongOfMyListPlayAndNextPlaysTheFollowingSong() {
        search("音乐", "邓丽君")
        // This keyword returns two songs. Clicking the first plays 501.mp3, and playNext moves to
        // 502.mp3, so the search results became the queue.
        waitFor { activity.musicList.size == 2 }
        assertEquals(listOf("月亮代表我的心", "甜蜜蜜"), activity.musicList.map { it.name })
        val fragment = activity.supportFragmentManager.findFragmentByTag("music_fragment") as com.yf.yuji.fragment.MusicFragment
        fragment.binding.rvMusicList.clickRow(0)
        waitFor { PlayerManager.getCurrentAudioUrl().endsWith("/501.mp3") }
        assertTrue(PlayerManager.isPlaying())
        PlayerManager.playNext()
        waitFor { PlayerManager.getCurrentAudioUrl().endsWith("/502.mp3") }
        assertEquals("甜蜜蜜", PlayerManager.currentEpisode!!.title)
        assertTrue(PlayerManager.isPlaying())

        // Favouriting row 0 and then loading favourites lists only that song; showErrorState runs
        // first so the check below shows that loading favourites hides an earlier error.
        fragment.binding.rvMusicList.clickRow(0, R.id.ivFavorite)
        fragment.showErrorState() // a failed search before: loading hides its message
        activity.loadMusicFavorites()
        assertEquals(View.GONE, fragment.binding.musicErrorView.visibility)
        fragment.binding.rvMusicList.clickRow(0)
        waitFor { PlayerManager.getCurrentAudioUrl().endsWith("/501.mp3") }
        assertEquals("月亮代表我的心", PlayerManager.currentEpisode!!.title)
        assertTrue(PlayerManager.isPlaying())
    }

    @Test
    fun operaSearchOverTheFreeSourcesAndAnOperaClickOpensThePlaylist() {
        search("戏曲", "豫剧")
        // The hidden progress bar marks the end of the search over all sources; waiting on items
        // alone could check before a slower source adds its own. The ids are sorted so the check
        // does not depend on which source answers first.
        waitFor { activity.operaItems.isNotEmpty() && activity.binding.categoryProgress.visibility == View.GONE }
        assertEquals(listOf("90001", "90002"), activity.operaItems.map { it.id }.sorted())
        // Clicks the row holding 90002 wherever it sits; its three chapters become the queue and a
        // dialog opens.
        activity.binding.episodeList.clickRow(activity.operaItems.indexOfFirst { it.id == "90002" })
        waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(listOf("90002001", "90002002", "90002003"), PlayerManager.playList.map { it.id })
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun radioSearchIntentListsTheMatchingStations() {
        search("电台", "交通")
        waitFor { activity.radioStations.size == 2 }
        // A radio search switches to tab 1 and lists only the two stations whose names contain the
        // keyword.
        assertEquals(1, activity.binding.categoryTabs.selectedTabPosition)
        assertEquals(listOf("北京交通广播", "河南交通广播"), activity.radioStations.map { it.name })
    }

    @Test
    fun emptyKeywordAndEmptyAnswerLeaveTheListsEmpty() {
        // An empty music keyword ends with no songs and the empty view shown. An opera keyword
        // with no matches leaves no items, hides the progress bar and keeps the source container
        // visible.
        search("音乐", "")
        val fragment = activity.supportFragmentManager.findFragmentByTag("music_fragment") as com.yf.yuji.fragment.MusicFragment
        waitFor { fragment.binding.musicEmptyView.visibility == View.VISIBLE }
        assertTrue(activity.musicList.isEmpty())
        assertEquals(View.VISIBLE, fragment.binding.musicEmptyView.visibility)

        search("戏曲", "无此剧")
        waitFor { activity.binding.categoryProgress.visibility == View.GONE }
        assertTrue(activity.operaItems.isEmpty())
        assertEquals(View.VISIBLE, activity.binding.sourceContainer.visibility)
    }
}
