/*
 * Tests PlayerActivity against the local SiteServer. It covers chapter loading for each source,
 * cached chapter lists, saved play records, the playback controls, the chapter dialog, speed and
 * sleep timer through the service, intro and outro marks, favourites, skipping driven by progress,
 * paid download and a book with no chapters. PlayerManager is shared static state, so setUp clears
 * its queue, duration, listeners, current book and current episode, along with the episode cache.
 * It runs before each test and again before each source in the loop. Most tests open the activity
 * with book extras and then poll the main looper until the first chapter's audio URL is set.
 */
package com.yf.yuji

import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cache.EpisodeCacheManager
import apex.haitang.core.u64adu653eu5668.Media3u64adu653eu670du52a1
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.Episode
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import q3.AppPrefs
import r0.ActivityHelper
import stubs.SiteServer
import java.io.File
import java.time.Duration

/** PlayerActivity over the content-site stand-in: chapters, controls, records and download. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayerActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SiteServer.start()
        AppPrefs.initialize(app)
        PlayerManager.stop()
        PlayerManager.clearPlaylist()
        PlayerManager.setDurationMs(0)
        // Listeners left by earlier activities are removed, so a test that takes the single
        // listener gets only its own.
        PlayerManager.getProgressListeners().forEach { PlayerManager.removeListener(it) }
        File(app.cacheDir, "episodes").deleteRecursively()
        PlayerManager.currentBook = null
        // currentEpisode is reset through reflection, so every test starts with no current
        // episode.
        PlayerManager::class.java.getDeclaredField("currentEpisode").apply { isAccessible = true }.set(PlayerManager, null)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Fails after 30 seconds instead of returning. The failure message carries the latest
        // toast, because this screen reports load results through toasts.
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            assertTrue("timed out: ${ShadowToast.getTextOfLatestToast()}", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Builds the activity with the three extras it is opened with: book id, title and source name.
     */
    private fun open(id: String, source: String, title: String = "斗破苍穹"): PlayerActivity =
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)
            .putExtra("book_id", id).putExtra("book_title", title).putExtra("book_source", source)).setup().get()

    private fun openPlaying(id: String = "10001", source: String = "迷你听书", title: String = "斗破苍穹"): PlayerActivity {
        val activity = open(id, source, title)
        waitFor { PlayerManager.currentEpisode?.audioUrl?.isNotEmpty() == true }
        return activity
    }

    /**
     * Picks an entry in the latest list dialog, such as a speed or timer choice, and runs the work
     * that choice posts.
     */
    private fun chooseItem(index: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(dialog.listView).performItemClick(index)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bookOpenedFromTheHomeListLoadsItsChaptersAndPlaysTheFirst() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The book goes straight into the home list with its page URL as id. The list is measured
        // and laid out at 1080×1920 so that row 0 has a view holder to click.
        main.audioBooks.add(AudioBook("https://wanjie.example/book/10002.html", "凡人修仙传", "", "", "玄幻", 0, source = "完结听书"))
        main.binding.primaryList.adapter = main.audioBookAdapter
        main.binding.primaryList.measure(0, 0)
        main.binding.primaryList.layout(0, 0, 1080, 1920)
        main.binding.primaryList.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        waitFor { PlayerManager.currentEpisode?.audioUrl?.isNotEmpty() == true }
        assertEquals("凡人修仙传", activity.binding.tvBookTitle.text.toString())
        // This book has 8 chapters on the server, while the books of the other tests have 12.
        assertEquals(8, PlayerManager.episodes.size)
        assertEquals("凡人修仙传 第1集", PlayerManager.currentEpisode!!.title)
    }

    @Test
    fun eachSourceLoadsItsChaptersAndPlaysTheFirst() {
        // Pairs of source name and the id form that source uses: a plain number, a BV-prefixed id,
        // or a book page URL. setUp runs again for each pair so one source's chapters do not carry
        // into the next.
        for ((source, id) in listOf(
            "迷你听书" to "10001", "中文听书" to "10001", "飞鸟听书" to "10001", "蜻蜓免费" to "10001",
            "哔哩哔哩" to "BV10001", "完结听书" to "https://wanjie.example/book/10001.html",
            "爱听书网" to "https://www.tingshuwang.cc/book/10001.html", "示例听书" to "https://m.ting15.com/book/10001.html"
        )) {
            setUp()
            openPlaying(id, source)
            assertEquals(source, 12, PlayerManager.episodes.size)
            assertEquals(source, "斗破苍穹 第1集", PlayerManager.currentEpisode!!.title)
            assertTrue(source, PlayerManager.getCurrentAudioUrl().endsWith("001.mp3"))
        }
    }

    @Test
    fun cachedChaptersShowFirstAndAreRefreshed() {
        // A cached one-chapter list is shown as soon as the screen opens, before any fetch. The
        // fetch then raises the episodes to 12 and rewrites the cache, while the current chapter
        // stays the cached one.
        EpisodeCacheManager.saveEpisodeList(app, "10001", listOf(Episode("a", "10001", "缓存第1集", 1, 0, "http://mobile.ximalaya.com/audio/a.mp3")))
        open("10001", "飞鸟听书")
        assertEquals("缓存第1集", PlayerManager.currentEpisode!!.title)
        waitFor { PlayerManager.episodes.size == 12 }
        assertEquals(12, EpisodeCacheManager.loadEpisodeList(app, "10001")!!.size)
        assertEquals("缓存第1集", PlayerManager.currentEpisode!!.title)
    }

    @Test
    fun savedRecordResumesItsChapterAndAutoSaveWritesTheRecord() {
        val records = ActivityHelper(app, 4)
        // A record at chapter 3 with 42000 ms of progress makes the open resume there instead of
        // at chapter 1.
        records.savePlayRecord(Episode("10001003", "10001", "第3集", 3, 0, ""), "斗破苍穹", "", "迷你听书", "10001", 42000, false, 0, 0)
        val activity = openPlaying()
        assertEquals("10001003", PlayerManager.currentEpisode!!.id)
        assertEquals(42000L, activity.resumeProgress)

        // After moving to chapter 4, five minutes of looper time lets the automatic save store the
        // new chapter id in the record.
        PlayerManager.playNext()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals("10001004", records.getPlayRecords().single { it.id == "10001" }.episodeId)
    }

    @Test
    fun controlsMovePlayback() {
        val activity = openPlaying()
        // Next and then previous return to chapter 1. Previous there only shows the
        // already-first-chapter toast.
        activity.binding.ivNext.performClick()
        waitFor { PlayerManager.currentEpisode!!.id == "10001002" && PlayerManager.getCurrentAudioUrl().contains("10001002") }
        activity.binding.ivPrevious.performClick()
        waitFor { PlayerManager.currentEpisode!!.id == "10001001" && PlayerManager.getCurrentAudioUrl().contains("10001001") }
        activity.binding.ivPrevious.performClick()
        assertEquals("已经是第一集", ShadowToast.getTextOfLatestToast())

        // With the duration at 0 and the position at 40000, rewind gives 40000 − 15000 = 25000,
        // and forward brings it back to 40000.
        PlayerManager.setDurationMs(0)
        PlayerManager.setPositionMs(40000)
        activity.binding.ivRewind15.performClick()
        assertEquals(25000L, PlayerManager.currentPosition)
        activity.binding.ivForward15.performClick()
        assertEquals(40000L, PlayerManager.currentPosition)

        // Play/pause pauses, change source opens the book search with the title as its query, and
        // refresh fetches again and reports 12 chapters.
        activity.binding.fabPlayPause.performClick()
        assertFalse(PlayerManager.isPlaying())

        activity.binding.btnChangeSource.performClick()
        val search = shadowOf(activity).nextStartedActivity
        assertEquals("com.yf.yuji.AudioBookSearchActivity", search.component!!.className)
        assertEquals("斗破苍穹", search.getStringExtra("search_query"))

        ShadowToast.reset()
        activity.binding.ivRefresh.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "获取到 12 集章节" }
    }

    @Test
    fun aSecondBookPlaysItsOwnFirstChapterAndItsPlayButtonPlaysThatChapter() {
        // Opening a second book while the first plays switches to the second book's chapter 1. Its
        // play button then toggles that chapter, not the first book's.
        openPlaying("30001", "中文听书", "鬼吹灯")
        val second = open("30002", "中文听书", "盗墓笔记")
        waitFor { PlayerManager.isPlaying() && PlayerManager.getCurrentAudioUrl().endsWith("/30002001.mp3") }
        assertEquals("盗墓笔记 第1集", PlayerManager.currentEpisode!!.title)
        second.binding.fabPlayPause.performClick()
        assertFalse(PlayerManager.isPlaying())
        second.binding.fabPlayPause.performClick()
        assertTrue(PlayerManager.isPlaying())
        assertEquals("盗墓笔记 第1集", PlayerManager.currentEpisode!!.title)

        // A closed page no longer listens to the player.
        val third = Robolectric.buildActivity(PlayerActivity::class.java, second.intent).setup()
        val listeners = PlayerManager.getProgressListeners().size
        third.destroy()
        assertEquals(listeners - 1, PlayerManager.getProgressListeners().size)
    }

    @Test
    fun kuwoChaptersPlayOnThroughPlayerManagerNext() {
        // 章节结束、通知栏、耳机按键和主界面章节列表都经 PlayerManager.playNext()
        openPlaying("20002", "迷你听书", "水浒传")
        // Book 20002 has its own chapter ids, so chapter 2's file ends in 20002002.mp3.
        PlayerManager.playNext()
        waitFor { PlayerManager.getCurrentAudioUrl().endsWith("/20002002.mp3") }
        assertEquals("水浒传 第2集", PlayerManager.currentEpisode!!.title)
        assertTrue(PlayerManager.isPlaying())
    }

    @Test
    fun playlistDialogPlaysAChapterAndScrollingToItsEndAsksForMore() {
        val activity = openPlaying()
        activity.binding.ivPlaylist.performClick()
        // The dialog's chapter list is laid out by hand at 1000×4000 so that row 2 has a holder to
        // click.
        val list = findRecycler((ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView)!!
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitFor { PlayerManager.currentEpisode!!.id == "10001003" && PlayerManager.getCurrentAudioUrl().contains("10001003") }

        ShadowToast.reset()
        // A scroll near the end asks for more chapters. With all 12 already loaded, the answer is
        // the no-newer-chapters toast, and the count stays at 12.
        PlaylistScrollListener(activity.playlistDialog!!).onScrolled(list, 0, 10)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("没有最新章节", ShadowToast.getTextOfLatestToast())
        assertEquals(12, PlayerManager.episodes.size)
    }

    /**
     * Searches depth-first for the first RecyclerView under a view and returns null when there is
     * none.
     */
    private fun findRecycler(view: android.view.View): RecyclerView? = when (view) {
        is RecyclerView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRecycler(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun speedAndSleepTimerGoThroughThePlaybackService() {
        val activity = openPlaying()
        // The service is created by hand, and the speed and timer settings are read back from it.
        val controller = Robolectric.buildService(Media3u64adu653eu670du52a1::class.java).create()
        val service = controller.get()
        activity.binding.btnSpeed.performClick()
        // Speed choice 4 gives 1.5, and a long press resets it to 1.0.
        chooseItem(4)
        assertEquals(1.5f, Media3u64adu653eu670du52a1.当前播放速度)
        activity.binding.btnSpeed.performLongClick()
        assertEquals(1.0f, Media3u64adu653eu670du52a1.当前播放速度)

        val exo = service.获取播放器()!!
        activity.binding.btnTimer.performClick()
        // Timer choice 0 stops playback between 14 and 16 minutes of looper time: it is still
        // active at 14 and idle two minutes later.
        chooseItem(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertTrue(exo.playWhenReady || exo.playbackState != androidx.media3.common.Player.STATE_IDLE)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(androidx.media3.common.Player.STATE_IDLE, exo.playbackState)
        controller.destroy()
    }

    @Test
    fun introOutroAndFavouriteAreSavedAndReadBack() {
        var activity = openPlaying()
        // The intro is marked at the current 20000 ms. The outro is measured from the end: with a
        // seek bar max of 600000 and a position of 540000, it is stored as 600000 − 540000 =
        // 60000.
        PlayerManager.setPositionMs(20000)
        activity.binding.btnIntro.performClick()
        activity.binding.seekBar.max = 600000
        PlayerManager.setPositionMs(540000)
        activity.binding.btnOutro.performClick()
        activity.binding.btnFavorite.performClick()
        assertEquals(Pair(20000L, 60000L), ActivityHelper(app, 4).getIntroOutro("10001"))
        assertTrue(ActivityHelper(app, 4).isFavorite("10001"))

        // Reopened, the marks read 00:20 and 01:00 and the favourite flag is set. Clicking
        // favourite again clears it, and a long press on intro resets the intro to 0.
        activity = open("10001", "迷你听书")
        assertEquals("片头 00:20", activity.binding.tvIntroTime.text.toString())
        assertEquals("片尾 01:00", activity.binding.tvOutroTime.text.toString())
        assertTrue(activity.isFavorite)
        activity.binding.btnFavorite.performClick()
        activity.binding.btnIntro.performLongClick()
        assertFalse(ActivityHelper(app, 4).isFavorite("10001"))
        assertEquals(0L, ActivityHelper(app, 4).getIntroOutro("10001").first)
    }

    @Test
    fun progressSkipsTheIntroAndMovesOnAtTheOutro() {
        val activity = openPlaying()
        // Intro is 20000 and outro 60000 over a 600000 duration. Progress at 1000 is moved to
        // 20000, and 500000 is before the outro point of 540000 so the chapter stays. At 545000 it
        // is past that point, so chapter 2 starts.
        activity.introDuration = 20000
        activity.outroDuration = 60000
        // single() also checks that this activity is the only listener.
        val listener = PlayerManager.getProgressListeners().single()
        PlayerManager.setDurationMs(600000)
        listener.onProgress(1000, 600000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20000L, PlayerManager.currentPosition)
        listener.onProgress(500000, 600000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("10001001", PlayerManager.currentEpisode!!.id)
        listener.onProgress(545000, 600000)
        waitFor { PlayerManager.currentEpisode!!.id == "10001002" && PlayerManager.getCurrentAudioUrl().contains("10001002") }
    }

    @Test
    fun downloadNeedsPointsAndWritesTheFileUnderTheBooksFolder() {
        val activity = openPlaying()
        // With empty points, the 积分不足 dialog opens and nothing is downloaded. With 2 points, the
        // download writes book/chapter-title.mp3 under localRoot and leaves 1.
        AppPrefs.points = ""
        activity.binding.btnDownload.performClick()
        assertEquals("积分不足", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)

        AppPrefs.points = "2"
        activity.binding.btnDownload.performClick()
        val file = File(AppPrefs.localRoot, "斗破苍穹/斗破苍穹 第1集.mp3")
        // isDownloading turning false marks the end of the download, after which the file must
        // exist and be non-empty.
        waitFor { !activity.isDownloading }
        assertTrue("${ShadowToast.getTextOfLatestToast()}", file.length() > 0)
        assertEquals("1", AppPrefs.points)
    }

    @Test
    fun bookWithNoChaptersShowsTheCount() {
        // Book 99999 has no chapters: the screen reports 0 and no episode becomes current.
        open("99999", "迷你听书")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("获取到 0 集章节", ShadowToast.getTextOfLatestToast())
        assertEquals(null, PlayerManager.currentEpisode)
    }
}
