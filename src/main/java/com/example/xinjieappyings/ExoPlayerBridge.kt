/*
 * Bridges Flutter to ExoPlayer: a MethodChannel handler creates players that draw into Flutter
 * surface textures, gives them HTTP sources with custom headers, forwards playback commands, and
 * sends state, error, size and periodic time events back over the same channel. Each player lives
 * in an id-keyed map, which is the state shared by the command handlers, the polling loop and
 * disposal. register must run before any player exists, because every event is sent through the
 * channel it assigns. Disposal removes the map entry first, so the time loop stops, then frees the
 * player, Surface and texture.
 */
package com.example.xinjieappyings

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

/**
 * Exposes ExoPlayer instances to Flutter over a MethodChannel, each one
 * rendering into its own Flutter surface texture.
 */
class ExoPlayerBridge(
    private val activity: Activity,
    private val messenger: BinaryMessenger,
    private val textureRegistry: TextureRegistry,
) : MethodChannel.MethodCallHandler {
    /**
     * Assigned only in register; sendEvent reads it for every event, so it must be set before
     * players are created.
     */
    private lateinit var channel: MethodChannel
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * An id missing from this map means the player was disposed or never existed; the time-update
     * loop checks this map to decide whether to stop.
     */
    private val players = HashMap<Long, PlayerEntry>()
    /**
     * Post-incremented in createPlayer, so ids start at 1 and are not reused by this bridge; a
     * stale id after dispose gets NOT_FOUND rather than reaching another player.
     */
    private var nextPlayerId = 1L

    fun register(channelName: String) {
        channel = MethodChannel(messenger, channelName)
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "create" -> {
                val entry = createPlayer()
                result.success(
                    mapOf(
                        "playerId" to entry.playerId,
                        "textureId" to entry.textureEntry.id(),
                    )
                )
            }
            "setSource" -> {
                // Read as Number and widened, because Dart ints can arrive as either Integer or
                // Long depending on their size.
                val playerId = call.argument<Number>("playerId")?.toLong()
                val url = call.argument<String>("url")
                val headers = call.argument<Map<String, String?>>("headers")
                val autoplay = call.argument<Boolean>("autoplay") ?: false
                // An empty url is rejected the same way as a missing one.
                if (playerId == null || url.isNullOrEmpty()) {
                    result.error("INVALID_ARGS", "playerId or url missing", null)
                    return
                }
                val entry = players[playerId]
                if (entry == null) {
                    result.error("NOT_FOUND", "player not found", null)
                    return
                }
                setSource(entry, url, headers ?: emptyMap(), autoplay)
                result.success(true)
            }
            "play" -> {
                // When requireEntry returns null it has already sent the error reply, so the
                // branch only returns.
                val entry = requireEntry(call, result) ?: return
                entry.player.playWhenReady = true
                entry.player.play()
                result.success(true)
            }
            "pause" -> {
                val entry = requireEntry(call, result) ?: return
                entry.player.pause()
                result.success(true)
            }
            "seekTo" -> {
                val entry = requireEntry(call, result) ?: return
                // A missing position seeks to the start, 0 ms.
                val positionMs = call.argument<Number>("positionMs")?.toLong() ?: 0L
                entry.player.seekTo(positionMs)
                result.success(true)
            }
            "getDuration" -> {
                val entry = requireEntry(call, result) ?: return
                // While the duration is unknown, ExoPlayer reports C.TIME_UNSET, which is passed
                // through unchanged.
                result.success(entry.player.duration)
            }
            "getPosition" -> {
                val entry = requireEntry(call, result) ?: return
                result.success(entry.player.currentPosition)
            }
            "getBufferedPosition" -> {
                val entry = requireEntry(call, result) ?: return
                result.success(entry.player.bufferedPosition)
            }
            "setPlaybackSpeed" -> {
                val entry = requireEntry(call, result) ?: return
                val speed = call.argument<Double>("speed") ?: 1.0
                // Out-of-range speeds are clamped, not rejected: 4.0 becomes 3.0 and 0.25 becomes
                // 0.5.
                entry.player.setPlaybackSpeed(speed.toFloat().coerceIn(0.5f, 3.0f))
                result.success(true)
            }
            "setVolume" -> {
                val entry = requireEntry(call, result) ?: return
                val volume = call.argument<Double>("volume") ?: 1.0
                // Clamped to the player's volume range: 1.5 becomes 1.0 and -0.2 becomes 0.0.
                entry.player.volume = volume.toFloat().coerceIn(0f, 1f)
                result.success(true)
            }
            "dispose" -> {
                val playerId = call.argument<Number>("playerId")?.toLong()
                if (playerId == null) {
                    result.error("INVALID_ARGS", "playerId missing", null)
                    return
                }
                // An unknown id still replies success, because disposePlayer returns silently when
                // the id is absent, so repeated dispose calls are harmless.
                disposePlayer(playerId)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Shared lookup for commands that need a live player; on failure it sends the error reply
     * itself and returns null.
     */
    private fun requireEntry(call: MethodCall, result: MethodChannel.Result): PlayerEntry? {
        val playerId = call.argument<Number>("playerId")?.toLong()
        if (playerId == null) {
            result.error("INVALID_ARGS", "playerId missing", null)
            return null
        }
        val entry = players[playerId]
        if (entry == null) {
            result.error("NOT_FOUND", "player not found", null)
            return null
        }
        return entry
    }

    private fun createPlayer(): PlayerEntry {
        val texture = textureRegistry.createSurfaceTexture()
        val surface = Surface(texture.surfaceTexture())

        // In order: keep at least 15 s and at most 50 s buffered, start playback after 1 s, and
        // resume after a rebuffer at 2.5 s. Prioritizing time lets these durations win over
        // byte-size limits.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                15_000,
                50_000,
                1_000,
                2_500
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        val player = ExoPlayer.Builder(activity)
            .setLoadControl(loadControl)
            .build()
        val playerId = nextPlayerId++
        val entry = PlayerEntry(
            playerId = playerId,
            player = player,
            textureEntry = texture,
            surface = surface,
        )

        player.setVideoSurface(surface)
        attachListeners(entry)
        // The first tick is posted rather than run inline. On the main thread it therefore
        // executes after the next line adds the entry; run inline, it would find no entry and
        // stop.
        scheduleTimeUpdates(entry)
        players[playerId] = entry
        return entry
    }

    private fun setSource(
        entry: PlayerEntry,
        url: String,
        headers: Map<String, String?>,
        autoplay: Boolean,
    ) {
        // A new factory is built for each source, so headers from an earlier setSource do not
        // carry over. Cross-protocol redirects allow http to https hops.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(15_000)

        // The copy leaves the caller's map untouched. The User-Agent key is matched exactly, so
        // "user-agent" stays in the map and is sent as an ordinary header.
        val sanitized = headers.toMutableMap()
        sanitized.remove("User-Agent")?.let { ua ->
            if (!ua.isNullOrEmpty()) {
                httpFactory.setUserAgent(ua)
            }
        }
        if (sanitized.isNotEmpty()) {
            // The remaining headers are attached to every request made through this factory.
            httpFactory.setDefaultRequestProperties(@Suppress("UNCHECKED_CAST") (sanitized as Map<String, String>))
        }

        // Non-HTTP URIs such as files or content URIs are also handled here; http(s) requests go
        // through httpFactory.
        val dataFactory = DefaultDataSource.Factory(activity, httpFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataFactory)
        val builder = MediaItem.Builder()
            .setUri(Uri.parse(url))
        // A substring check, so "…/a.M3U8?t=1" is forced to HLS; other formats are left to
        // ExoPlayer's own detection from the URI.
        if (url.lowercase().contains(".m3u8")) {
            builder.setMimeType("application/x-mpegURL")
        }
        val mediaItem = builder.build()
        val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)

        // Replaces any earlier source on this player. With autoplay false, prepare buffers the
        // media but playback stays paused.
        entry.player.setMediaSource(mediaSource)
        entry.player.playWhenReady = autoplay
        entry.player.prepare()
    }

    private fun attachListeners(entry: PlayerEntry) {
        entry.player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // STATE_IDLE produces no event.
                when (state) {
                    Player.STATE_BUFFERING -> sendEvent(entry.playerId, "waiting", null)
                    Player.STATE_READY -> sendEvent(entry.playerId, "ready", null)
                    Player.STATE_ENDED -> sendEvent(entry.playerId, "ended", null)
                    else -> {}
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // "pause" is sent whenever isPlaying turns false, which includes buffering and
                // reaching the end, not only explicit pause calls.
                sendEvent(entry.playerId, if (isPlaying) "playing" else "pause", null)
            }

            override fun onPlayerError(error: PlaybackException) {
                // Message and cause fall back to "player error" and an empty string, so the
                // payload values are never null.
                sendEvent(
                    entry.playerId,
                    "error",
                    mapOf(
                        "message" to (error.message ?: "player error"),
                        "code" to error.errorCodeName,
                        "cause" to (error.cause?.message ?: "")
                    )
                )
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero dimensions mean the size is not yet known and are not reported.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    sendEvent(
                        entry.playerId,
                        "metadata",
                        mapOf(
                            "width" to videoSize.width,
                            "height" to videoSize.height,
                        )
                    )
                }
            }
        })
    }

    /**
     * Polls position, duration and buffered position every 500 ms, about two events per second per
     * player, until the id leaves the map.
     */
    private fun scheduleTimeUpdates(entry: PlayerEntry) {
        val runnable = object : Runnable {
            override fun run() {
                if (!players.containsKey(entry.playerId)) return
                sendEvent(
                    entry.playerId,
                    "timeupdate",
                    mapOf(
                        "currentTimeMs" to entry.player.currentPosition,
                        "durationMs" to entry.player.duration,
                        "bufferedPositionMs" to entry.player.bufferedPosition,
                    )
                )
                // The runnable reschedules itself; the map check above and removeCallbacks in
                // disposePlayer are the two ways the loop ends.
                mainHandler.postDelayed(this, 500)
            }
        }
        // Kept so disposePlayer can cancel a pending tick.
        entry.timeUpdateRunnable = runnable
        mainHandler.post(runnable)
    }

    private fun sendEvent(playerId: Long, event: String, payload: Map<String, Any?>?) {
        // invokeMethod must run on the platform main thread, so every event is queued through the
        // main handler regardless of which thread raised it.
        mainHandler.post {
            channel.invokeMethod(
                "event",
                mapOf(
                    "playerId" to playerId,
                    "event" to event,
                    "payload" to payload,
                )
            )
        }
    }

    private fun disposePlayer(playerId: Long) {
        // Removing the entry first makes any already-queued time tick exit at its map check.
        val entry = players.remove(playerId) ?: return
        entry.timeUpdateRunnable?.let { mainHandler.removeCallbacks(it) }
        // The player is detached and released before the Surface and texture it draws into are
        // freed.
        entry.player.setVideoSurface(null)
        entry.player.release()
        entry.surface.release()
        entry.textureEntry.release()
    }

    /**
     * Bundles everything disposePlayer must release for one player; timeUpdateRunnable is filled
     * in after construction by scheduleTimeUpdates.
     */
    private data class PlayerEntry(
        val playerId: Long,
        val player: ExoPlayer,
        val textureEntry: TextureRegistry.SurfaceTextureEntry,
        val surface: Surface,
        var timeUpdateRunnable: Runnable? = null,
    )
}
