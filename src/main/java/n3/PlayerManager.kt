/*
 * Central playback state. setPlaylist or play fills the episode list and the indexes, playIndex
 * resolves the book for an index, and start hands the URL to the Media3 service, first fetching a
 * missing URL on a worker thread when needed. The service reports back through onPlayingChanged,
 * setLoadingState and the position and duration setters. Changes fan out through two notifiers:
 * notifyPlayState for play and pause, and notifyItemChanged for the current item and the
 * previous/next button states. The worker-thread lookup posts its result to the main looper before
 * touching any state.
 */
package n3

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.common.Player

import apex.haitang.core.u64adu653eu5668.Media3u64adu653eu670du52a1

import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.Episode
import com.yf.yuji.model.PlayerState
import com.yf.yuji.model.PlaylistItem

import java.net.HttpURLConnection
import java.net.URL

import player.kuwoPlayUrl

/**
 * The app's one playback manager. It keeps the playlist, the current book and episode, and plays
 * through the Media3 service, whose player events come back here (onPlayingChanged,
 * setLoadingState, setPositionMs/setDurationMs, playNext at the end of a track).
 *
 * episodes is the play order. playList holds the same items as the screens show them when the
 * list came through setPlaylist; it is empty for a book whose chapters were added to episodes.
 */
object PlayerManager {
    private const val TAG = "PlayerManager"

    /**
     * Only the application context is kept. It is null until attach runs, and start fails with an
     * error while it is null.
     */
    private var appContext: Context? = null

    /**
     * The play order, which currentIndex points into.
     */
    val episodes: MutableList<Episode> = mutableListOf()
    /**
     * Parallel to episodes by index when filled through setPlaylist. playIndex and start look
     * items up by the same index.
     */
    val playList: MutableList<PlaylistItem> = mutableListOf()

    /** The book given to setPlaylist; without one, each item of playList stands as its own book. */
    private var playlistBook: AudioBook? = null

    @JvmField
    var currentBook: AudioBook? = null
    var currentEpisode: Episode? = null
        private set
    /** Index in episodes of the item playing; -1 when none. */
    var currentIndex: Int = -1
        private set
    /** Position in milliseconds, as the service last reported it. */
    var currentPosition: Long = 0L
        private set
    /**
     * Track length in milliseconds, as reported by the service. 0 means unknown, which turns off
     * the upper clamp in seekTo.
     */
    private var durationMs: Long = 0L
    private var currentAudioUrl: String = ""
    /**
     * The play state as tracked here. setPlayingState notifies only when it actually changes.
     */
    private var playing = false

    /**
     * Only stored here. switchPlatform and refreshPlaylist set it, and the slide player's source
     * button reads it.
     */
    var sourcePlatform: SourcePlatform = SourcePlatform.KUWO
        private set

    /** The running Media3 service, or null before it has started. */
    val player: Media3u64adu653eu670du52a1?
        get() = Media3u64adu653eu670du52a1.获取服务实例()

    /** Told of progress, play state, loading and the episode in play. */
    interface PlaybackListener {
        // Empty defaults let each implementer override only the events it needs.
        fun onProgress(position: Long, duration: Long) {}
        fun onPlayingChanged(isPlaying: Boolean) {}
        fun onLoadingChanged(isLoading: Boolean) {}
        fun onEpisodeChanged(episode: Episode) {}
    }

    interface PlayerListener {
        fun onPlayerStateChanged(isPlaying: Boolean)
        fun onPlayerInfoChanged(book: AudioBook, index: Int)
        fun onPlayerExitRequested()
    }

    /**
     * addListener's contains check keeps entries unique. Notifications iterate over a copy, so a
     * listener may remove itself during a callback.
     */
    private val listeners = mutableListOf<PlaybackListener>()
    /**
     * Added without a duplicate check. Each entry runs on both play-state and item changes.
     */
    private val playbackListeners = mutableListOf<() -> Unit>()
    private var playerListener: PlayerListener? = null

    /**
     * Each of these is a single slot, so assigning a new callback replaces the previous one.
     */
    var playStateListener: ((Boolean) -> Unit)? = null
    var playButtonStateListener: ((Boolean) -> Unit)? = null
    var previousButtonStateListener: ((Boolean) -> Unit)? = null
    var nextButtonStateListener: ((Boolean) -> Unit)? = null
    var itemChangedListener: ((Int) -> Unit)? = null
    var stateListener: ((PlayerState) -> Unit)? = null
    var errorListener: ((String) -> Unit)? = null

    /**
     * Any Context works, because only its application context is kept.
     */
    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    /** MainActivity registers itself with the service, which asks it to switch radio stations. */
    fun initialize(activity: Activity) {
        attach(activity)
        Media3u64adu653eu670du52a1.设置活动引用(activity)
    }

    fun addListener(listener: PlaybackListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: PlaybackListener) {
        listeners.remove(listener)
    }

    /**
     * Returns a copy, so callers cannot change the registered set.
     */
    fun getProgressListeners(): List<PlaybackListener> = listeners.toList()

    fun addPlaybackListener(listener: () -> Unit) {
        playbackListeners.add(listener)
    }

    fun setPlayerListener(listener: PlayerListener?) {
        playerListener = listener
    }

    fun getCurrentBook(): AudioBook? = currentBook

    fun getCurrentAudioUrl(): String = currentAudioUrl

    fun isPlaying(): Boolean = playing

    /**
     * Replaces the playlist and plays the item at index, unless that item is already playing. A
     * negative or too large index only sets the list.
     */
    fun setPlaylist(items: List<PlaylistItem>, index: Int, book: AudioBook? = null) {
        // The copy comes first because items may be playList itself, which clear would otherwise
        // empty before it is read.
        val copy = items.toList()
        playList.clear()
        playList.addAll(copy)
        playlistBook = book
        // Without a book, the current book stays. playIndex then builds a book from each item
        // instead.
        if (book != null) currentBook = book
        episodes.clear()
        // The second Episode argument is the book's id or, without a book, the item's own id. The
        // fourth is i + 1, so the first item gets 1.
        copy.forEachIndexed { i, item ->
            episodes.add(Episode(item.id, book?.id ?: item.id, item.title, i + 1, 0L, item.audioUrl))
        }
        val target = episodes.getOrNull(index)
        // Example: if the target has the same id as the episode now playing, it keeps playing and
        // only the index is updated. A paused match is started again through playIndex.
        if (target == null || (playing && target.id == currentEpisode?.id)) {
            // -1 when the index falls outside the new list.
            currentIndex = if (target == null) -1 else index
            notifyItemChanged()
            return
        }
        playIndex(index)
    }

    /** The list's episode goes with it, unless it is playing on. */
    fun clearPlaylist() {
        episodes.clear()
        playList.clear()
        playlistBook = null
        currentIndex = -1
        // A playing episode keeps its currentEpisode and position, so play-state reports still
        // describe it.
        if (!playing) {
            currentEpisode = null
            currentPosition = 0L
        }
        notifyItemChanged()
    }

    /** Plays an episode of book; its index is looked up in episodes. */
    fun play(book: AudioBook, episode: Episode) {
        // An episode missing from episodes gets index -1. playNext would then start at index 0.
        start(book, episode, episodes.indexOfFirst { it.id == episode.id })
    }

    fun playEpisode(book: AudioBook, episode: Episode) = play(book, episode)

    /** The pager of SlidePlayerActivity selects a song; the one already playing is left on. */
    fun selectIndex(index: Int) {
        // A negative or too large index is dropped inside playIndex.
        if (index != currentIndex) playIndex(index)
    }

    fun playNext() {
        // At the last episode nothing happens, because the list does not wrap around.
        if (currentIndex + 1 < episodes.size) playIndex(currentIndex + 1)
    }

    fun playPrevious() {
        if (currentIndex > 0) playIndex(currentIndex - 1)
    }

    private fun playIndex(index: Int) {
        val episode = episodes.getOrNull(index) ?: return
        val item = playList.getOrNull(index)
        // Book precedence is: the setPlaylist book first, then one built from this index's
        // playlist item using the item's fields and the list size, then currentBook. If none of
        // these exists, nothing plays.
        val book = playlistBook ?: item?.let {
            AudioBook(it.id, it.title, it.artist, it.coverUrl, it.category, playList.size)
        } ?: currentBook ?: return
        start(book, episode, index)
    }

    /**
     * All current fields are set and listeners notified before playback starts, so the UI moves to
     * the new item even while a URL is still being fetched or when the start then fails.
     */
    private fun start(book: AudioBook, episode: Episode, index: Int) {
        currentBook = book
        currentEpisode = episode
        currentIndex = index
        currentPosition = 0L
        durationMs = 0L
        currentAudioUrl = episode.audioUrl
        notifyItemChanged()
        val context = appContext
        // Only these two kinds of book get a URL lookup for an empty address. Any other empty
        // address fails below.
        if (episode.audioUrl.isEmpty() && context != null && (book.source == "迷你听书" || book.category == "音乐")) {
            // 迷你听书的章节和酷我的歌曲：在后台线程获取播放地址，再回到主线程播放
            Thread {
                val url = kuwoPlayUrl(episode.id)
                Handler(Looper.getMainLooper()).post {
                    // Identity check: if another start ran in the meantime, currentEpisode is a
                    // different object and this late result is dropped.
                    if (currentEpisode !== episode) return@post
                    // A result that does not start with http counts as a failure. On success,
                    // start runs again with the URL filled in and takes the normal path.
                    if (url.startsWith("http")) start(book, episode.copy(audioUrl = url), index) else fail("获取播放地址失败: ${episode.title}")
                }
            }.start()
            return
        }
        if (episode.audioUrl.isEmpty() || context == null) {
            fail(if (context == null) "播放器未初始化" else "播放地址为空: ${episode.title}")
            return
        }
        // Artist and cover of a playlist item win over the book's.
        val item = playList.getOrNull(index)?.takeIf { it.id == episode.id }
        // An empty item value falls back to the book's value, the same as when there is no
        // matching item.
        val artist = item?.artist?.takeIf { it.isNotEmpty() } ?: book.author
        val cover = item?.coverUrl?.takeIf { it.isNotEmpty() } ?: book.coverUrl
        Log.d(TAG, "播放: ${episode.title}, 地址: ${episode.audioUrl}")
        // The category is handed to the service before playback starts.
        Media3u64adu653eu670du52a1.设置当前类别(book.category)
        Media3u64adu653eu670du52a1.静态播放(context, Uri.parse(episode.audioUrl), episode.title, artist, cover)
        // Marked as playing right away. onPlayingChanged later confirms this, or corrects it when
        // the service reports otherwise.
        setPlayingState(true)
    }

    /** Resumes a paused or stopped item where it was, or plays the current item afresh. */
    fun startPlayback() {
        val exo = player?.获取播放器()
        // An idle player that still holds a media item is prepared again before it resumes.
        if (exo != null && exo.currentMediaItem != null) {
            if (exo.playbackState == Player.STATE_IDLE) exo.prepare()
            player?.恢复()
            setPlayingState(true)
        } else {
            // With nothing loaded, the current item starts from its beginning; a currentIndex of
            // -1 means index 0.
            playIndex(currentIndex.coerceAtLeast(0))
        }
    }

    /** Sets the state, so that the same key twice leaves it as it is. */
    fun setPlaying(play: Boolean) {
        // Asking for the state that already holds does nothing, so a repeated key press is
        // harmless.
        if (play == playing) return
        if (play) {
            startPlayback()
        } else {
            player?.暂停()
            setPlayingState(false)
        }
    }

    fun togglePlayPause() = setPlaying(!playing)

    /** Stops the player but keeps it, so startPlayback can take up the item again. */
    fun stop() {
        player?.停止()
        setPlayingState(false)
    }

    /** Releases the player and removes the notification. */
    fun stopPlayback() {
        player?.停止播放服务()
        setPlayingState(false)
    }

    /** Leaving the app: the listener may hide its views, then the service goes. */
    fun release() {
        // The listener is called first, while the playback state is still intact.
        playerListener?.onPlayerExitRequested()
        stopPlayback()
        // The service is also stopped outright. This step is skipped when no context was ever
        // attached.
        appContext?.let { it.stopService(Intent(it, Media3u64adu653eu670du52a1::class.java)) }
    }

    /** The position is kept within 0 and the duration, when that is known. */
    fun seekTo(position: Long) {
        // Example: with a duration of 180000, seekTo(200000) lands on 180000 and seekTo(-5) lands
        // on 0. While the duration is unknown (0), only the lower bound applies.
        var target = position.coerceAtLeast(0L)
        if (durationMs > 0) target = target.coerceAtMost(durationMs)
        // currentPosition is updated at once, ahead of the service's next report.
        currentPosition = target
        player?.跳转到(target)
    }

    fun setPositionMs(position: Long) {
        currentPosition = position
    }

    fun setDurationMs(duration: Long) {
        durationMs = duration
    }

    /** From the service's player listener. */
    fun onPlayingChanged(isPlaying: Boolean) {
        // Playing means loading has ended. A pause leaves the loading state unchanged.
        if (isPlaying) setLoadingState(false)
        setPlayingState(isPlaying)
    }

    /**
     * immediate is only logged and has no other effect.
     */
    fun setLoadingState(isLoading: Boolean, immediate: Boolean = false) {
        Log.d(TAG, "加载状态: $isLoading, 立即: $immediate")
        listeners.toList().forEach { it.onLoadingChanged(isLoading) }
        // Only the start of loading reaches stateListener; the next play-state change reports the
        // end.
        if (isLoading) stateListener?.invoke(PlayerState.Loading)
    }

    /** Tells every listener the state again, e.g. when a screen comes back. */
    fun refresh() {
        notifyPlayState()
    }

    fun switchPlatform(platform: SourcePlatform) {
        sourcePlatform = platform
    }

    /** The shown lists are drawn again for the platform now chosen. */
    fun refreshPlaylist(platform: SourcePlatform) {
        sourcePlatform = platform
        notifyItemChanged()
    }

    /**
     * Saves a radio station or a song to the favourites MainActivity lists ("app_settings"), in
     * the records' own marker format, newest first.
     */
    fun favoriteItem(context: Context, selectedItem: PlaylistItem, book: AudioBook?, editor: SharedPreferences.Editor?) {
        // Both keys live in the same prefs file. The new record is prepended to the stored string,
        // so it comes first, and saving the same item twice stores it twice. When an editor is
        // passed in, its other pending edits are applied together with this one.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Only a book in the 电台 category produces a radio record. A null book, or any other
        // category, is saved as a song.
        val radio = book?.category == "电台"
        val key = if (radio) "电台收藏记录" else "音乐收藏记录"
        // The radio record carries the audio URL, while the song record carries the artist
        // instead.
        val record = if (radio) {
            "[项目头][标记]${selectedItem.id}[标记][标题]${selectedItem.title}[标题][图片]${selectedItem.coverUrl}[图片][URL]${selectedItem.audioUrl}[URL][项目尾]"
        } else {
            "[项目头][标记]${selectedItem.id}[标记][标题]${selectedItem.title}[标题][信息]${selectedItem.artist}[信息][图片]${selectedItem.coverUrl}[图片][项目尾]"
        }
        (editor ?: prefs.edit()).putString(key, record + (prefs.getString(key, "") ?: "")).apply()
        Log.d(TAG, "收藏成功: ${selectedItem.title}")
    }

    /**
     * Fetches the LRC text at url and hands its timed lines, in time order, to callback; an empty
     * list when there are none or the fetch fails. Runs on the caller's thread.
     */
    fun loadLyricsForPlayback(url: String, callback: (List<LyricLine>) -> Unit) {
        val lines = mutableListOf<LyricLine>()
        try {
            if (url.isNotEmpty()) {
                // Connecting and reading each time out after 10 s, and a timeout ends in the
                // catch.
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                connection.disconnect()
                // Matches [mm:ss], [mm:ss.f…] or [mm:ss:f…], with any number of digits in each
                // part.
                val tag = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?]""")
                for (raw in text.lines()) {
                    val tags = tag.findAll(raw).toList()
                    // Lines with no time tag are skipped, including metadata tags such as [ar:…],
                    // because those do not match the digits.
                    if (tags.isEmpty()) continue
                    // The text comes after the last tag. A line may carry several tags, and each
                    // one becomes its own LyricLine with the same text.
                    val words = raw.substring(tags.last().range.last + 1).trim()
                    for (m in tags) {
                        val fraction = m.groupValues[3]
                        // ".5" is 500 ms, ".05" 50 ms, ".005" 5 ms.
                        val ms = if (fraction.isEmpty()) 0L else fraction.padEnd(3, '0').take(3).toLong()
                        // Example: [01:02.5] gives 1 × 60000 + 2 × 1000 + 500 = 62500 ms.
                        lines.add(LyricLine(m.groupValues[1].toLong() * 60000 + m.groupValues[2].toLong() * 1000 + ms, words))
                    }
                }
                // Sorting is needed because a line with several tags can place later times before
                // earlier ones.
                lines.sortBy { it.time }
            }
        } catch (e: Exception) {
            Log.w(TAG, "加载歌词失败: ${e.message}")
            // Partial results are dropped, so the callback receives either all the lines or none.
            lines.clear()
        }
        // Called exactly once, including when url is empty, which gives an empty list.
        callback(lines)
    }

    private fun setPlayingState(isPlaying: Boolean) {
        val changed = playing != isPlaying
        playing = isPlaying
        if (changed) notifyPlayState()
    }

    /**
     * Loading and playing are cleared before the error callbacks, so listeners see a stopped state
     * by the time the error arrives.
     */
    private fun fail(message: String) {
        Log.w(TAG, message)
        setLoadingState(false)
        setPlayingState(false)
        errorListener?.invoke(message)
        stateListener?.invoke(PlayerState.Error(message))
    }

    /**
     * Fires every play-state channel in a fixed order, ending with stateListener, which receives a
     * full state object.
     */
    private fun notifyPlayState() {
        playStateListener?.invoke(playing)
        playerListener?.onPlayerStateChanged(playing)
        listeners.toList().forEach { it.onPlayingChanged(playing) }
        playbackListeners.toList().forEach { it() }
        val book = currentBook
        val episode = currentEpisode
        stateListener?.invoke(
            when {
                // With no book or no episode, the state is Idle whatever the playing flag says.
                book == null || episode == null -> PlayerState.Idle
                playing -> PlayerState.Playing(book, episode, currentPosition, durationMs)
                else -> PlayerState.Paused(book, episode, currentPosition, durationMs)
            }
        )
    }

    /**
     * Called whenever the current item or the list changes, and also on platform refresh.
     */
    private fun notifyItemChanged() {
        itemChangedListener?.invoke(currentIndex)
        currentBook?.let { playerListener?.onPlayerInfoChanged(it, currentIndex) }
        currentEpisode?.let { episode -> listeners.toList().forEach { it.onEpisodeChanged(episode) } }
        playbackListeners.toList().forEach { it() }
        // The play button is enabled whenever any episode exists. Previous and next follow
        // currentIndex against the list bounds.
        playButtonStateListener?.invoke(episodes.isNotEmpty())
        previousButtonStateListener?.invoke(currentIndex > 0)
        nextButtonStateListener?.invoke(currentIndex + 1 < episodes.size)
    }
}
