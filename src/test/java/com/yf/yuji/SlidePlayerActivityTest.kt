/*
 * Tests SlidePlayerActivity, a ViewPager2 of playlist pages backed by PlayerManager. setUp
 * attaches PlayerManager and loads a fixed three-song playlist before any activity opens, and
 * tearDown stops playback, since PlayerManager state outlives each test. open reaches the private
 * binding by reflection, and page finds the view holder of the current page. Together they let
 * tests click page buttons and read PlayerManager back. The looper clock is advanced with idleFor,
 * so timed updates such as the sleep countdown follow simulated time.
 */
package com.yf.yuji

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.yf.yuji.adapter.SlidePlayerAdapter
import com.yf.yuji.databinding.ActivitySlidePlayerBinding
import com.yf.yuji.model.PlaylistItem
import java.time.Duration
import n3.PlayerManager
import n3.SourcePlatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import q3.AppPrefs
import stubs.SiteServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "h1000dp")
class SlidePlayerActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    @Before
    fun setUp() {
        AppPrefs.initialize(app)
        PlayerManager.attach(app)
        // Empties any playlist left by another test before the new one is set.
        PlayerManager.clearPlaylist()
        SiteServer.start()
        // Songs 501..503 of the stand-in's catalogue; their lyrics come from m.kuwo.cn.
        PlayerManager.setPlaylist((0..2).map { PlaylistItem("50${it + 1}", "歌$it", "http://antiserver.kuwo.cn/audio/50${it + 1}.mp3", artist = "歌手$it") }, 0)
    }

    @After
    fun tearDown() {
        PlayerManager.stopPlayback()
    }

    /**
     * With 0 it runs only what is already due; a positive ms also moves the looper clock forward
     * so delayed tasks fire.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun open(): Pair<SlidePlayerActivity, ActivitySlidePlayerBinding> {
        val activity = Robolectric.buildActivity(SlidePlayerActivity::class.java).setup().get()
        idle()
        // binding is private in the activity, so it is read through reflection.
        val field = SlidePlayerActivity::class.java.getDeclaredField("binding").apply { isAccessible = true }
        return activity to field.get(activity) as ActivitySlidePlayerBinding
    }

    private fun page(binding: ActivitySlidePlayerBinding): SlidePlayerAdapter.ViewHolder {
        // ViewPager2 holds its pages in an inner RecyclerView, which is its first child.
        val rv = binding.viewPager.getChildAt(0) as RecyclerView
        // The cast fails if the current page has not been laid out, which is why open idles first.
        return rv.findViewHolderForAdapterPosition(binding.viewPager.currentItem) as SlidePlayerAdapter.ViewHolder
    }

    @Test
    fun pagerShowsThePlaylistAndPagingPlaysThatSong() {
        val (_, binding) = open()
        assertEquals(3, binding.viewPager.adapter!!.itemCount)
        assertEquals("歌0", page(binding).binding.tvTitle.text.toString())
        binding.viewPager.currentItem = 2
        idle()
        // Paging alone changes the playing song; the test never calls PlayerManager to do it.
        assertEquals(2, PlayerManager.currentIndex)
        assertEquals("歌2", page(binding).binding.tvTitle.text.toString())
        assertEquals("歌手2", page(binding).binding.tvArtist.text.toString())
    }

    @Test
    fun bottomPlayerOfMainOpensTheSlidePlayer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.binding.bottomPlayer.findViewById<android.view.View>(R.id.rootView).performClick()
        assertEquals(SlidePlayerActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun playPauseAndPlatformSwitchChangePlayerManager() {
        val (_, binding) = open()
        val holder = page(binding)
        val wasPlaying = PlayerManager.isPlaying()
        holder.binding.btnPlayPause.performClick()
        // The click flips the playing state, whichever state it started in.
        assertEquals(!wasPlaying, PlayerManager.isPlaying())
        val before = PlayerManager.sourcePlatform
        holder.binding.btnRepeat.performClick()
        assertNotEquals(before, PlayerManager.sourcePlatform)
        // The repeat button is what switches the source platform, and from the default it moves to
        // XIMALAYA.
        assertEquals(SourcePlatform.XIMALAYA, PlayerManager.sourcePlatform)
    }

    @Test
    fun lyricsAreHighlightedAtThePositionAndATapSeeks() {
        val (_, binding) = open()
        val holder = page(binding)
        holder.binding.btnLyrics.performClick()
        // Lyrics load in the background, so this waits up to 50 rounds of a 100 ms sleep plus
        // looper idling.
        for (i in 0 until 50) { if (holder.lyrics.isNotEmpty()) break; Thread.sleep(100); idle() }
        // 月亮代表我的心 / 邓丽君 / 淡淡幽情 / ♪ at 0, 0.5, 1 and 1.5 s.
        assertEquals(listOf("月亮代表我的心", "邓丽君", "淡淡幽情", "♪"), holder.lyrics.map { it.text })
        // At 600 ms the current line is the one that started at 0.5 s, index 1, because the next
        // line starts at 1 s.
        PlayerManager.setPositionMs(600)
        idle(600)
        val rows = holder.binding.rvLyrics
        val size = { i: Int -> (rows.findViewHolderForAdapterPosition(i)!!.itemView as TextView).textSize }
        // The current line is drawn in a larger text size than its neighbours.
        assertTrue(size(1) > size(0) && size(1) > size(2))
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(1000L, PlayerManager.currentPosition)
        idle()
        assertTrue(size(2) > size(1))
    }

    @Test
    fun sleepTimerLabelCountsDownAndCancelClearsIt() {
        val (activity, binding) = open()
        val label = page(binding).binding.timerLabel
        // The argument is in minutes: 1 shows as "01:00" and, one simulated second later, as
        // "00:59".
        activity.startSleepTimer(1)
        idle()
        assertEquals("01:00", label.text.toString())
        idle(1000)
        assertEquals("00:59", label.text.toString())
        activity.cancelSleepTimer()
        // Idling past further ticks checks that no countdown update overwrites the reset label
        // after cancel.
        idle(2000)
        assertEquals("定时", label.text.toString())
        assertFalse(activity.sleepTimerRemaining > 0)
    }
}
