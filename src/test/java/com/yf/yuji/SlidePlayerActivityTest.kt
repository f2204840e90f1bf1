package com.yf.yuji

import android.app.Application
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.yf.yuji.adapter.SlidePlayerAdapter
import com.yf.yuji.databinding.ActivitySlidePlayerBinding
import com.yf.yuji.model.PlaylistItem
import java.net.InetSocketAddress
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "h1000dp")
class SlidePlayerActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = "[00:00.00]第一句\n[00:05.00]第二句\n[00:09.00]第三句".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @Before
    fun setUp() {
        AppPrefs.initialize(app)
        PlayerManager.attach(app)
        PlayerManager.clearPlaylist()
        val base = "http://127.0.0.1:${server.address.port}"
        PlayerManager.setPlaylist((0..2).map { PlaylistItem("s$it", "歌$it", "$base/$it.lrc", artist = "歌手$it") }, 0)
    }

    @After
    fun tearDown() {
        PlayerManager.stop()
        server.stop(0)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun open(): Pair<SlidePlayerActivity, ActivitySlidePlayerBinding> {
        val activity = Robolectric.buildActivity(SlidePlayerActivity::class.java).setup().get()
        idle()
        val field = SlidePlayerActivity::class.java.getDeclaredField("binding").apply { isAccessible = true }
        return activity to field.get(activity) as ActivitySlidePlayerBinding
    }

    private fun page(binding: ActivitySlidePlayerBinding): SlidePlayerAdapter.ViewHolder {
        val rv = binding.viewPager.getChildAt(0) as RecyclerView
        return rv.findViewHolderForAdapterPosition(binding.viewPager.currentItem) as SlidePlayerAdapter.ViewHolder
    }

    @Test
    fun pagerShowsThePlaylistAndPagingPlaysThatSong() {
        val (_, binding) = open()
        assertEquals(3, binding.viewPager.adapter!!.itemCount)
        assertEquals("歌0", page(binding).binding.tvTitle.text.toString())
        binding.viewPager.currentItem = 2
        idle()
        assertEquals(2, PlayerManager.currentIndex)
        assertEquals("歌2", page(binding).binding.tvTitle.text.toString())
        assertEquals("歌手2", page(binding).binding.tvArtist.text.toString())
    }

    @Test
    fun playPauseAndPlatformSwitchChangePlayerManager() {
        val (_, binding) = open()
        val holder = page(binding)
        val wasPlaying = PlayerManager.isPlaying()
        holder.binding.btnPlayPause.performClick()
        assertEquals(!wasPlaying, PlayerManager.isPlaying())
        val before = PlayerManager.sourcePlatform
        holder.binding.btnRepeat.performClick()
        assertNotEquals(before, PlayerManager.sourcePlatform)
        assertEquals(SourcePlatform.XIMALAYA, PlayerManager.sourcePlatform)
    }

    @Test
    fun lyricsAreHighlightedAtThePositionAndATapSeeks() {
        val (_, binding) = open()
        val holder = page(binding)
        holder.binding.btnLyrics.performClick()
        for (i in 0 until 50) { if (holder.lyrics.isNotEmpty()) break; Thread.sleep(100); idle() }
        assertEquals(3, holder.lyrics.size)
        PlayerManager.setPositionMs(6000)
        idle(600)
        val rows = holder.binding.rvLyrics
        val size = { i: Int -> (rows.findViewHolderForAdapterPosition(i)!!.itemView as TextView).textSize }
        assertTrue(size(1) > size(0) && size(1) > size(2))
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals(9000L, PlayerManager.currentPosition)
        idle()
        assertTrue(size(2) > size(1))
    }

    @Test
    fun sleepTimerLabelCountsDownAndCancelClearsIt() {
        val (activity, binding) = open()
        val label = page(binding).binding.timerLabel
        activity.startSleepTimer(1)
        idle()
        assertEquals("01:00", label.text.toString())
        idle(1000)
        assertEquals("00:59", label.text.toString())
        activity.cancelSleepTimer()
        idle(2000)
        assertEquals("定时", label.text.toString())
        assertFalse(activity.sleepTimerRemaining > 0)
    }
}
