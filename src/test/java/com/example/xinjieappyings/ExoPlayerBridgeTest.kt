/*
 * Drives the bridge over its method channel as Dart would, through a full player life: create, set
 * a local WAV source, play, pause, seek, read the position and dispose. It then checks that calls
 * for an unknown player fail. State changes come back as calls toward Dart and are collected by
 * their event argument.
 */
package com.example.xinjieappyings

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExoPlayerBridgeTest {
    private val ch = "com.iosflu.exo_player"

    @Test
    fun createSetSourceAndControlAPlayer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val engine = FlutterEngine(activity)
        val dart = engine.dartExecutor
        val events = ArrayList<String?>()
        // Every call the bridge makes toward Dart lands here; only its event argument is kept.
        dart.dartHandler = { _, call -> events.add(call.argument<String>("event")) }
        ExoPlayerBridge(activity, dart.binaryMessenger, engine.renderer).register(ch)

        // The first player gets id 1 and the first renderer texture 0.
        assertEquals(mapOf("playerId" to 1L, "textureId" to 0L), dart.call(ch, "create"))
        // One second of 8 kHz mono 16-bit silence as a WAV file.
        val wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + 16000).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(16000)
        // Sizes: the RIFF length 36 + 16000 is the file size, 44 + 16000, minus 8. 8000 samples a
        // second at 2 bytes each give the 16000 data bytes and the byte rate; the data bytes are
        // left zero.
        val file = File(activity.cacheDir, "silence.wav").apply { writeBytes(wav.array()) }
        val id = mapOf("playerId" to 1)
        // The source is given as a file URI, so no network is involved.
        assertEquals(true, dart.call(ch, "setSource", id + ("url" to Uri.fromFile(file).toString())))
        awaitEvent(events, "ready")

        assertEquals(true, dart.call(ch, "play", id))
        awaitEvent(events, "playing")
        assertEquals(true, dart.call(ch, "pause", id))
        awaitEvent(events, "pause")
        // Seeking while paused makes the position read back as exactly 500.
        assertEquals(true, dart.call(ch, "seekTo", id + ("positionMs" to 500)))
        assertEquals(500L, dart.call(ch, "getPosition", id))
        assertEquals(true, dart.call(ch, "dispose", id))
        // After dispose the id is unknown, as is id 7, which was never created.
        assertEquals("error NOT_FOUND", dart.call(ch, "getPosition", id))
        assertEquals("error NOT_FOUND", dart.call(ch, "setSource", mapOf("playerId" to 7, "url" to "x")))
    }

    /**
     * Clears earlier events so only new ones count. Then, for up to 500 rounds, it advances the
     * main looper by 50 ms and sleeps 20 ms for the player's own threads, about 10 s of sleep at
     * most. The failure message lists what did arrive.
     */
    private fun awaitEvent(events: MutableList<String?>, event: String) {
        events.clear()
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (event in events) return
            Thread.sleep(20)
        }
        assertTrue("no $event in $events", false)
    }
}
