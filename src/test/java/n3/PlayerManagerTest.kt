/*
 * Drives PlayerManager, a shared object, under Robolectric: it is handed playlists of one-second
 * WAV files written to the app's files directory, and the playback service it starts is created
 * and sent its start command through a ServiceController so the title of its player's current item
 * can be read. Other tests reach PlayerManager from outside through media-button intents, the
 * session callback, a notification broadcast, a local HTTP server for lyrics and shared
 * preferences for favourites.
 */
package n3

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.os.Looper
import android.view.KeyEvent
import androidx.media3.common.Player
import apex.haitang.core.u64adu653eu5668.Media3u64adu653eu670du52a1
import c2.BluetoothMediaManager
import com.sun.net.httpserver.HttpServer
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.PlaylistItem
import com.yf.yuji.receiver.BluetoothMediaReceiver
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import q3.AppPrefs
import q3.MediaCallback

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Made by the first serviceTitle call and reused after it; a test sets it to null to get a
     * fresh service.
     */
    private var controller: ServiceController<Media3u64adu653eu670du52a1>? = null

    @Before
    fun setUp() {
        // PlayerManager keeps its playlist across tests, so each one starts from a stopped, empty
        // one.
        AppPrefs.initialize(app)
        PlayerManager.attach(app)
        PlayerManager.stop()
        PlayerManager.clearPlaylist()
    }

    @After
    fun tearDown() {
        // As when leaving the app: the player and its session go before the service.
        PlayerManager.stopPlayback()
        controller?.destroy()
    }

    /** Two one-second silent WAV files, as a local folder would hold them. */
    private fun twoLocalSongs(): List<PlaylistItem> = listOf("第一首", "第二首").mapIndexed { i, title ->
        val file = File(app.filesDir, "song$i.wav")
        // 8000 mono 16-bit samples of 2 bytes each make these 16000 bytes exactly one second.
        val data = ByteArray(16000)
        // A 44-byte PCM WAV header: RIFF size 36 + data size, a 16-byte fmt chunk of format 1, one
        // channel, 8000 Hz, byte rate 8000 × 2 = 16000, block align 2 and 16 bits, then the data
        // length.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size)
        file.writeBytes(header.array() + data)
        PlaylistItem(file.path, title, "file://${file.path}", artist = "本地文件", category = "本地文件")
    }

    /** The service plays what it was asked for last; returns the title of its media item. */
    private fun serviceTitle(): String {
        val c = controller ?: Robolectric.buildService(Media3u64adu653eu670du52a1::class.java).create()
            .also { controller = it }
        // Running onStartCommand again makes the service take up what PlayerManager last asked for
        // before its player is read.
        c.startCommand(0, 1)
        return c.get().获取播放器()!!.currentMediaItem!!.mediaMetadata.title.toString()
    }

    @Test
    fun playlistPlaysThroughTheServiceAndMovesWithNextAndPrevious() {
        PlayerManager.setPlaylist(twoLocalSongs(), 0)
        // setPlaylist itself starts the service, so its intent is the next one recorded.
        val started = shadowOf(app).nextStartedService
        assertEquals(Media3u64adu653eu670du52a1::class.java.name, started.component!!.className)
        assertEquals("第一首", serviceTitle())
        assertEquals("本地文件", PlayerManager.currentBook!!.category)

        PlayerManager.playNext()
        assertEquals(1, PlayerManager.currentIndex)
        assertEquals("第二首", serviceTitle())
        PlayerManager.playNext() // the last item stays
        assertEquals(1, PlayerManager.currentIndex)

        PlayerManager.playPrevious()
        assertEquals("第一首", PlayerManager.currentEpisode!!.title)
        assertEquals("第一首", serviceTitle())
    }

    @Test
    fun mediaButtonsReachPlayerManager() {
        PlayerManager.setPlaylist(twoLocalSongs(), 0)
        fun press(keyCode: Int) = BluetoothMediaReceiver().onReceive(
            app, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        )
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(1, PlayerManager.currentIndex)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(PlayerManager.isPlaying())

        // The app's session callback.
        val callback = MediaCallback(BluetoothMediaManager(app).apply { mediaSession = MediaSession(app, "test") })
        callback.onPlay()
        assertTrue(PlayerManager.isPlaying())
        callback.onSkipToPrevious()
        assertEquals(0, PlayerManager.currentIndex)
        callback.onPause()
        assertFalse(PlayerManager.isPlaying())

        // The headset button: two presses 300 ms apart play the next item, held it repeats and does nothing.
        fun hook(time: Long, repeat: Int = 0) = BluetoothMediaReceiver().onReceive(app, Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(time, time, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, repeat)))
        // The press at 10 000 ms resumes play after onPause; the one at 10 300 ms counts as its
        // second press and moves to index 1.
        hook(10_000)
        assertTrue(PlayerManager.isPlaying())
        hook(10_300)
        assertEquals(1, PlayerManager.currentIndex)
        assertTrue(PlayerManager.isPlaying())
        // A fresh press 9 700 ms after the last, with repeats 1 and 2, only pauses and leaves the
        // index at 1.
        hook(20_000)
        hook(20_000, 1)
        hook(20_000, 2)
        assertEquals(1, PlayerManager.currentIndex)
        assertFalse(PlayerManager.isPlaying())
    }

    @Test
    fun aStoppedServicePlaysInTheForegroundAgainAndADestroyedOneReleasesItsPlayer() {
        PlayerManager.setPlaylist(twoLocalSongs(), 0)
        serviceTitle()
        val service = controller!!.get()
        // After stopPlayback, playNext must put the same service back in the foreground holding
        // the second item.
        PlayerManager.stopPlayback()
        PlayerManager.playNext()
        assertEquals("第二首", serviceTitle())
        assertFalse(shadowOf(service).isForegroundStopped)

        // The system destroys it while it plays; a new one plays and updates its progress.
        controller!!.destroy()
        // Destroying the service releases its player.
        assertEquals(null, service.获取播放器())
        // With no controller, the next serviceTitle builds and creates a new service.
        controller = null
        PlayerManager.playPrevious()
        assertEquals("第一首", serviceTitle())
        assertTrue(controller!!.get().进度更新任务 != null)
    }

    @Test
    fun notificationNextButtonPlaysTheNextItem() {
        PlayerManager.setPlaylist(twoLocalSongs(), 0)
        assertEquals("第一首", serviceTitle())
        // Receivers registered for this action get the broadcast once the main looper is idled.
        app.sendBroadcast(Intent("apex.haitang.core.播放器.ACTION_NEXT").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, PlayerManager.currentIndex)
        assertEquals("第二首", serviceTitle())
    }

    @Test
    fun aPausedTrackStaysPausedWhenASeekMakesItReadyAgain() {
        PlayerManager.setPlaylist(twoLocalSongs(), 0)
        serviceTitle()
        val exo = controller!!.get().获取播放器()!!
        // Moves on in 10 ms slices: a real sleep lets the player's own thread advance, and idling
        // the main looper by as much runs its callbacks; run(500) is 50 slices.
        fun run(ms: Int) = repeat(ms / 10) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        run(500)
        PlayerManager.togglePlayPause()
        // Paused after 500 ms of play, the track is then sought, which makes the player buffer and
        // become ready again; it must stay paused.
        PlayerManager.seekTo(500)
        run(500)
        assertEquals(Player.STATE_READY, exo.playbackState)
        assertFalse(exo.playWhenReady)
    }

    @Test
    fun seekStaysWithinTheTrack() {
        PlayerManager.setPlaylist(twoLocalSongs(), 0)
        // With a 60 000 ms duration, a seek to 95 000 ms clamps to 60 000 and one to −6 000 ms
        // clamps to 0.
        PlayerManager.setDurationMs(60000)
        PlayerManager.seekTo(95000)
        assertEquals(60000, PlayerManager.currentPosition)
        PlayerManager.seekTo(-6000)
        assertEquals(0, PlayerManager.currentPosition)
    }

    @Test
    fun aNewListHoldingThePlayingItemDoesNotRestartIt() {
        val songs = twoLocalSongs()
        PlayerManager.setPlaylist(songs, 1)
        shadowOf(app).clearStartedServices()
        val book = AudioBook("album", "专辑", "", "", "音乐", 2)
        // The playing song is at index 0 of the reversed list, so only the index and the book
        // change and no service is started.
        PlayerManager.setPlaylist(songs.reversed(), 0, book)
        assertEquals(null, shadowOf(app).nextStartedService)
        assertEquals(0, PlayerManager.currentIndex)
        assertEquals(book, PlayerManager.currentBook)
        // An item not in the list (-1) only sets the list.
        PlayerManager.setPlaylist(songs, -1)
        assertEquals(null, shadowOf(app).nextStartedService)
        assertEquals(-1, PlayerManager.currentIndex)
    }

    @Test
    fun lyricsAreReadFromLrcInTimeOrder() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.lrc") { exchange ->
            val body = "[ti:歌]\n[00:05.5]第二句\n[00:01.25][01:00]第一句\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            var lines: List<LyricLine>? = null
            // The assertion follows at once, so the callback must have run by the time the call
            // returns.
            PlayerManager.loadLyricsForPlayback("http://127.0.0.1:${server.address.port}/a.lrc") { lines = it }
            assertEquals(
                listOf(LyricLine(1250, "第一句"), LyricLine(5500, "第二句"), LyricLine(60000, "第一句")),
                lines
            )
            // No context serves /none, so the server's 404 yields an empty list, not null.
            PlayerManager.loadLyricsForPlayback("http://127.0.0.1:${server.address.port}/none") { lines = it }
            assertEquals(emptyList<LyricLine>(), lines)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun favouriteRadioIsPrependedInTheRecordFormat() {
        val prefs = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        prefs.edit().putString("电台收藏记录", "[项目头]旧[项目尾]").commit()
        val station = PlaylistItem("r1", "音乐台", "http://radio/1.m3u8", coverUrl = "c.png")
        PlayerManager.favoriteItem(app, station, AudioBook("r", "电台", "电台", "", "电台", 1), null)
        // The new entry goes before the old one, with the id in [标记], the title in [标题], the cover
        // in [图片] and the address in [URL].
        assertEquals(
            "[项目头][标记]r1[标记][标题]音乐台[标题][图片]c.png[图片][URL]http://radio/1.m3u8[URL][项目尾][项目头]旧[项目尾]",
            prefs.getString("电台收藏记录", "")
        )
    }
}
