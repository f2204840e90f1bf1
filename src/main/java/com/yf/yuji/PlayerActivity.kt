/*
 * Hosts the audiobook player screen: it reads the book passed in the launch intent, then either
 * reattaches to playback already running for that book or stops the player and loads the chapter
 * list, and finally picks the episode to start. Chapter lists come from a cache or from a
 * per-source request built in getBookDetails. The async callbacks for those requests feed results
 * back through this activity's public state and methods such as mergePlaylistsInOrder and
 * setDefaultEpisode. Playback lives in the shared PlayerManager: the activity registers a state
 * listener on it, drives it through playEpisode, and saves progress with savePlayRecord and a
 * delayed auto-save task. Click handlers are small listener objects built with an integer code,
 * and the fields and methods here are public so those objects and the callbacks can reach them.
 */
package com.yf.yuji

import android.app.ProgressDialog
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cache.EpisodeCacheManager
import com.bumptech.glide.Glide
import com.yf.yuji.databinding.ActivityPlayerBinding
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.Episode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import network.HtmlPageCallback
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import n3.PlayerManager
import player.AutoSaveTask
import player.CachedEpisodesTask
import player.ChapterPageCallback
import player.ChapterUpdateTask
import player.DialogDismissListener
import player.DownloadTask
import player.FeiniaoChapterCallback
import player.GenericChapterCallback
import player.KuwoChapterCallback
import player.KuwoPlayTask
import player.LoadMoreCallback
import player.PlaybackClickListener
import player.PlaybackStateListener
import player.PlayerClickListener
import player.PlayerDialogListener
import player.PlayerLongClickListener
import player.PlayerUiTask
import player.PlaylistFetchTask
import l3.PlaylistFetcher
import player.QingtingChannelCallback
import player.SeekBarListener
import player.SniffCountdownTimer
import player.ZhongwenChapterCallback
import r0.ActivityHelper
import q3.AppPrefs
import q3.ThemeColor
import b3.ThemeManager

class PlayerActivity : AppCompatActivity() {

    /**
     * Helpers here need no activity instance: the intent builder, time formatting and the blocking
     * network lookups.
     */
    companion object {
        /**
         * Index of the episode that setDefaultEpisode falls back to when there is no usable saved
         * record; setDefaultEpisode checks that the list is non-empty before indexing it.
         */
        const val DEFAULT_EPISODE_INDEX = 0

        // 打开播放页的意图，带上 onCreate 读取的 book_* 参数
        fun intentFor(context: android.content.Context, book: AudioBook): android.content.Intent =
            android.content.Intent(context, PlayerActivity::class.java)
                .putExtra("book_id", book.id)
                .putExtra("book_title", book.title)
                .putExtra("book_cover", book.coverUrl)
                .putExtra("book_author", book.author)
                .putExtra("book_category", book.category)
                .putExtra("book_source", book.source)

        // 秒数格式化为 时:分:秒 或 分:秒
        fun formatSeconds(seconds: Int): String {
            // Worked example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so "01:02:05",
            // while 125 seconds has no hour part and gives "02:05".
            val hours = seconds / 3600
            val minutes = seconds % 3600 / 60
            val secs = seconds % 60
            return if (hours > 0) {
                String.format("%02d:%02d:%02d", hours, minutes, secs)
            } else {
                String.format("%02d:%02d", minutes, secs)
            }
        }

        // 毫秒格式化为 时:分:秒 或 分:秒
        fun formatMillis(millis: Long): String {
            // Truncates to whole seconds: 3,725,999 ms becomes 3725 s, 62 min and 1 h, so
            // "01:02:05", while 125,000 ms gives "02:05". Minutes are only wrapped by 60 when an
            // hour part is shown, and under an hour that makes no difference.
            val totalSeconds = millis / 1000
            val minutes = totalSeconds / 60
            val hours = minutes / 60
            return if (hours > 0L) {
                String.format("%02d:%02d:%02d", hours, minutes % 60, totalSeconds % 60)
            } else {
                String.format("%02d:%02d", minutes, totalSeconds % 60)
            }
        }

        // 同步获取网页源码，失败时返回空字符串
        fun fetchPageSource(url: String): String {
            // Blocks on execute(), so callers must be off the main thread, where Android rejects
            // network calls. Each call builds a new client with 5-second connect and read
            // timeouts. A non-2xx response, a missing body and any exception all yield an empty
            // string, so callers only need to test isNotEmpty().
            return try {
                val request = Request.Builder().url(url).build()
                val response = OkHttpClient.Builder()
                    .connectTimeout(5000, TimeUnit.MILLISECONDS)
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(request)
                    .execute()
                if (response.isSuccessful) {
                    response.body?.string() ?: ""
                } else {
                    // Closes the unread response so its connection is released.
                    response.close()
                    ""
                }
            } catch (e: Exception) {
                Log.e("PlayerActivity", "获取网页源码失败: ${e.message}")
                ""
            }
        }

        // 解析蜻蜓节目的播放地址
        fun fetchQingtingAudioUrl(channelId: String, programId: String): String {
            return try {
                // Inherits the blocking behaviour of fetchPageSource. An empty reply, a missing
                // programInfo object or a missing audioUrl field all end in an empty string, as
                // does a JSON parse error caught below.
                val json = fetchPageSource("https://webapi.qingting.fm/api/mobile/channels/$channelId/programs/$programId")
                if (json.isNotEmpty()) {
                    val programInfo = JSONObject(json).optJSONObject("programInfo")
                    if (programInfo != null) {
                        return programInfo.optString("audioUrl", "")
                    }
                }
                ""
            } catch (e: Exception) {
                Log.e("PlayerActivity", "解析蜻蜓播放地址失败: ${e.message}")
                ""
            }
        }
    }

    /**
     * Progress dialog handed in by loadMoreChapters, kept so it stays reachable after that method
     * returns; it is cleared there when no more chapters remain.
     */
    var loadingDialog: ProgressDialog? = null
    /**
     * Number of chapter pages already requested. loadMoreChapters passes it as the next page
     * number and compares it with genericPageUrls.size for 通用网站 or with 100 for 完结听书.
     */
    var loadedPages = 0
    /**
     * Page URLs for the 通用网站 source; its size is the upper bound on loadedPages for that source.
     */
    var genericPageUrls: List<String> = emptyList()

    var playlistDialog: PlaylistFetcher? = null
    var autoPlay = true

    var pendingPlaylist: List<Episode> = emptyList()

    /**
     * Set from the intent in onCreate before any other use. An empty value skips the favorite
     * lookup, the new currentBook and the chapter request.
     */
    lateinit var bookId: String
    lateinit var bookSource: String
    var isFavorite: Boolean = false
    
    /**
     * Created in onCreate; it serves the favorite state, the intro/outro durations and the saved
     * play records used here.
     */
    lateinit var playRecordManager: ActivityHelper
    
    /**
     * Replaced by startCountdown, which cancels the previous instance first, so only one countdown
     * runs at a time.
     */
    var sniffTimer: CountDownTimer? = null
    /**
     * Reset to zero each time startCountdown begins a new countdown.
     */
    var timerTicks: Int = 0
    var playTimer: SniffCountdownTimer? = null

    /**
     * The AutoSaveTask posted on mainHandler in onCreate, kept so onDestroy can remove that exact
     * instance from the queue.
     */
    var autoSaveRunnable: Runnable? = null
    // 注册在 PlayerManager 上的播放状态监听器，onDestroy 时移除
    var playbackStateListener: PlaybackStateListener? = null
    
    var resumeProgress: Long? = null // 从播放记录加载的进度，用于恢复播放位置
    
    /**
     * Intro and outro lengths in milliseconds. They are read from playRecordManager in onCreate,
     * shown via formatMillis and written back by savePlayRecord; zero shows the bare label.
     */
    var introDuration: Long = 0L
    var outroDuration: Long = 0L

    /**
     * Both flags are reset to false by playEpisode whenever a new episode is started.
     */
    var isPlayingNextEpisode = false
    var isSniffing = false

    /**
     * Assigned in onCreate right after super.onCreate; every view access in this class assumes
     * that has already happened.
     */
    lateinit var binding: ActivityPlayerBinding

    // 正在下载的任务
    var isDownloading = false
    /**
     * Job of the IO coroutine started by startDownload.
     */
    var downloadJob: Job? = null

    // 当前播放的条目，链接
    var currentEpisodeId: String? = null

    /**
     * Main-looper handler that runs the delayed auto-save task; removeCallbacks in onDestroy has
     * to go through this same handler.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    
    // 会话跟踪
    val sessionCheckInterval = 60000L
    /**
     * sessionCheckInterval above is 60000 ms, which is one minute, and maxSessionDuration below is
     * 7200000 ms, which is two hours. The start time is taken when the activity object is
     * constructed, before onCreate runs.
     */
    var sessionStartTime = System.currentTimeMillis()
    val maxSessionDuration = 7200000L

    /**
     * Steps run in a fixed order. The theme is applied and the layout inflated before any view is
     * touched, and PlayerManager is attached before the listener is added and before its current
     * book and episode are read. The book fields are read from the intent before the favorite and
     * intro/outro lookups use bookId. The method then either syncs with playback already running
     * for this book and returns early, or stops the player, clears the playlist and requests
     * chapters for the new book.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 应用主题，设置状态栏颜色
        ThemeManager.applyTheme(this)
        window.statusBarColor = ThemeManager.currentTheme().statusBarColor
        window.navigationBarColor = resources.getColor(R.color.background)
        
        // 1. 绑定 ViewBinding
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 初始化播放器管理器
        PlayerManager.attach(this)
        
        // 初始化播放记录管理器
        playRecordManager = ActivityHelper(this, 4)
        
        // 5分钟后执行自动保存任务
        val runnable = AutoSaveTask(this)
        autoSaveRunnable = runnable
        mainHandler.postDelayed(runnable, 300000L)

        // 应用主题颜色到工具栏
        val themeName = AppPrefs.sharedPreferences.getString("主题颜色", "默认粉") ?: "默认粉"
        // A stored name that matches no ThemeColor displayName falls back to 默认粉, as does a
        // missing preference.
        val themeColor = ThemeColor.values().find { it.displayName == themeName } ?: ThemeColor.默认粉
        binding.toolbar.setBackgroundColor(themeColor.color)

        // 2. 设置导航返回
        binding.toolbar.setNavigationOnClickListener { finish() }

        // 初始显示播放图标
        updatePlayPauseIcon(false)

        // 3. 获取传递过来的书籍信息
        bookId = intent.getStringExtra("book_id") ?: ""
        val bookTitle = intent.getStringExtra("book_title") ?: ""
        val bookCover = intent.getStringExtra("book_cover") ?: ""
        val bookAuthor = intent.getStringExtra("book_author") ?: ""
        val bookCategory = intent.getStringExtra("book_category") ?: ""
        bookSource = intent.getStringExtra("book_source") ?: ""

        // 设置基本交互逻辑
        binding.fabPlayPause.setOnClickListener(PlayerClickListener(0, this))
        binding.ivPrevious.setOnClickListener(PlayerClickListener(12, this))
        binding.ivNext.setOnClickListener(PlaybackClickListener(0))
        binding.ivPlaylist.setOnClickListener(PlayerClickListener(1, this))
        binding.ivRefresh.setOnClickListener(PlayerClickListener(2, this))
        binding.ivRewind15.setOnClickListener(PlaybackClickListener(1))
        binding.ivForward15.setOnClickListener(PlaybackClickListener(2))

        binding.btnSpeed.setOnClickListener(PlayerClickListener(3, this))
        binding.btnSpeed.setOnLongClickListener(PlayerLongClickListener(0, this))

        binding.btnDownload.setOnClickListener(PlayerClickListener(4, this))
        binding.btnChangeSource.setOnClickListener(PlayerClickListener(6, this))
        binding.btnGain.setOnClickListener(PlayerClickListener(7, this))
        binding.btnTimer.setOnClickListener(PlayerClickListener(8, this))
        binding.btnIntro.setOnClickListener(PlayerClickListener(9, this))
        binding.btnIntro.setOnLongClickListener(PlayerLongClickListener(1, this))
        binding.btnOutro.setOnClickListener(PlayerClickListener(10, this))
        binding.btnOutro.setOnLongClickListener(PlayerLongClickListener(2, this))
        binding.btnFavorite.setOnClickListener(PlayerClickListener(11, this))
        
        // 5. 注册播放状态监听器
        PlayerManager.addListener(PlaybackStateListener(this, 1).also { playbackStateListener = it })
        
        // 3. 初始化 SeekBar 拖动监听
        binding.seekBar.setOnSeekBarChangeListener(SeekBarListener(0))

        // 7. 初始化收藏状态
        if (bookId.isNotEmpty()) {
            isFavorite = playRecordManager.isFavorite(bookId)
            Log.d("PlayerActivity", "初始化收藏状态: bookId=$bookId, isFavorite=$isFavorite")
            updateFavoriteIcon()
        }

        // 8. 初始化界面文字
        binding.tvToolbarTitle.text = bookSource // 显示书籍来源
        binding.tvBookTitle.text = bookTitle
        
        // 加载片头片尾时长
        val pair = playRecordManager.getIntroOutro(bookId)
        introDuration = pair.first.toLong()
        outroDuration = pair.second.toLong()
        
        // 恢复UI显示
        binding.tvIntroTime.text = if (introDuration > 0) "片头 ${formatMillis(introDuration)}" else "片头"
        binding.tvOutroTime.text = if (outroDuration > 0) "片尾 ${formatMillis(outroDuration)}" else "片尾"
        
        // 初始化倍速
        updateSpeedLabel()
        
        // 使用 Glide 加载封面图
        Glide.with(this)
            .load(bookCover)
            .placeholder(R.drawable.ic_launcher_foreground)
            .into(binding.ivCover)

        // PlayerManager is reached statically and keeps its book and episode across activity
        // instances, so reopening the screen for the same book finds them here.
        val book = PlayerManager.currentBook
        val episode = PlayerManager.currentEpisode
        
        // 检查播放器是否已在播放当前书籍
        if (  book != null && episode != null) {
            // Same book already loaded: only the episode title, currentEpisodeId and the
            // play/pause icon are synced. The stop-and-reload path below is skipped, so playback
            // is not interrupted.
            if (book.id == bookId) {

                binding.tvEpisodeTitle.text = episode.title
                currentEpisodeId = episode.id // 用于检测当前播放书籍与页面显示一致
                updatePlayPauseIcon(PlayerManager.isPlaying())

                // 播放列表为空时重新加载章节列表
                if (PlayerManager.episodes.toList().isEmpty()) {
                    // A book without a source is treated as 迷你听书 when its chapter list has to be
                    // reloaded.
                    val source = book.source ?: "迷你听书"
                    getBookDetails(0, source, bookId)
                }
                return
            }
        }

        Log.d("PlayerActivity", "切换到新书籍: $bookTitle, bookId: $bookId")
        // Reached for a different book, when there is no current book or episode, or when bookId
        // is empty. In the last case the player is stopped and cleared, but no book is set and no
        // chapters are requested.
        PlayerManager.stop()
        PlayerManager.clearPlaylist()
        if (bookId.isNotEmpty()) {
            PlayerManager.currentBook = AudioBook(
                bookId,
                bookTitle,
                bookAuthor,
                bookCover,
                bookCategory,
                0,
                source = bookSource
            )
        }
        if (bookId.isNotEmpty()) {
            getBookDetails(0, bookSource, bookId)
        }
    }

    /**
     * Undoes what onCreate set up that would otherwise outlive the screen: the countdown timers,
     * the listener registered on the shared PlayerManager, and the pending auto-save callback.
     */
    override fun onDestroy() {
        super.onDestroy()

        // 清理定时器
        sniffTimer?.cancel()
        sniffTimer = null
        playTimer?.cancel()
        playbackStateListener?.let { PlayerManager.removeListener(it) }
        
        // 清理自动保存任务
        val runnable = autoSaveRunnable
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable)
            autoSaveRunnable = null
        }
    }

    // 按播放列表序号合并各列表的章节，并重新编号
    fun mergePlaylistsInOrder(results: ConcurrentHashMap<Int, List<Episode>>) {
        // Expects the map filled by the tasks from fetchAllPlaylistsParallel, keyed by playlist
        // index. Sorting the keys restores the original list order whichever fetch finished first.
        // Numbering runs on across lists, so with list 0 holding 3 episodes and list 1 holding 2,
        // they become numbers 1 to 5. It touches views and shows a Toast, so it must run on the
        // main thread.
        Log.d("PlayerActivity", "开始按顺序合并章节数据")
        val sortedKeys = results.keys.sorted()
        // Clearing first means a repeated merge replaces the playlist instead of appending to it.
        PlayerManager.clearPlaylist()
        var episodeNumber = 1
        for (index in sortedKeys) {
            val episodes = results[index] ?: continue
            val renumbered = episodes.map { it.copy(episodeNumber = episodeNumber++) }
            PlayerManager.episodes.addAll(renumbered)
            Log.d("PlayerActivity", "合并播放列表 $index 的 ${renumbered.size} 个章节")
        }
        binding.progressBar.visibility = View.GONE
        val playlist = PlayerManager.episodes
        val size = playlist.toList().size
        Log.d("PlayerActivity", "获取到总章节数: $size")
        Toast.makeText(this, "获取到 $size 集章节", Toast.LENGTH_SHORT).show()
        // The cache key comes from the launch intent's book_id extra rather than the bookId field.
        val cacheBookId = intent.getStringExtra("book_id")
        EpisodeCacheManager.saveEpisodeList(this, cacheBookId ?: "", playlist.toList())
        if (playlist.toList().isNotEmpty()) {
            binding.tvEpisodeTitle.text = playlist.toList()[0].title
        }
        // Starts playback only when nothing is current yet; see setDefaultEpisode.
        setDefaultEpisode()
    }

    // 使用线程池并行获取所有播放列表
    fun fetchAllPlaylistsParallel(playlistUrls: ArrayList<String>) {
        // Submits one PlaylistFetchTask per URL to a pool of four threads, so at most four fetches
        // run at once. Each task gets its list index, the shared results map keyed by that index,
        // the shared completed counter, the total and the executor. The index is what
        // mergePlaylistsInOrder later sorts on. An empty list submits nothing.
        Log.d("PlayerActivity", "fetchAllPlaylistsParallel - 播放列表数量: ${playlistUrls.size}")
        val executor = Executors.newFixedThreadPool(4)
        val total = playlistUrls.size
        val completed = AtomicInteger(0)
        val results = ConcurrentHashMap<Int, List<Episode>>()
        playlistUrls.forEachIndexed { index, url ->
            executor.submit(PlaylistFetchTask(index, url, this, results, completed, total, executor))
        }
    }

    // 根据音频链接推断文件扩展名，默认 .mp3
    fun getFileExtension(url: String): String {
        // A non-empty format query parameter wins, so ?format=aac gives ".aac". Otherwise the
        // result is everything from the last dot in the path, so /a/b.m4a gives ".m4a". A path
        // with no dot, a null path or a parse exception all give ".mp3".
        try {
            val uri = Uri.parse(url)
            val path = uri.path ?: ""
            val format = uri.getQueryParameter("format")
            if (format != null && format.isNotEmpty()) {
                return ".$format"
            }
            if (path.contains(".")) {
                val extension = path.substring(path.lastIndexOf("."))
                val queryIndex = extension.indexOf("?")
                return if (queryIndex > 0) extension.substring(0, queryIndex) else extension
            }
        } catch (e: Exception) {
            // 解析失败时使用默认扩展名
        }
        return ".mp3"
    }

    fun showInsufficientPointsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("积分不足")
        builder.setMessage("① 通过签到可获取20积分;\n\n② 下载1次消耗1积分;\n\n③ 卡密用户免积分下载")
        builder.setPositiveButton("去签到", PlayerDialogListener(1, this))
        builder.setNegativeButton("取消", DialogDismissListener(2))
        builder.show()
    }

    // 替换文件名中的非法字符
    fun sanitizeFileName(name: String): String {
        // Both patterns replace each match with an underscore, and outer whitespace is then
        // trimmed: "第1集: 开始?" becomes "第1集_ 开始_". The second pattern covers the full-width colon,
        // exclamation mark and question mark.
        val replaced = Regex("[\\\\/:*?\"<>|]").replace(name, "_")
        return Regex("[：！？]").replace(replaced, "_").trim()
    }

    fun dpToPx(dp: Int): Int {
        // The result is truncated toward zero: 10 dp at density 2.625 is 26.25 px and is returned
        // as 26.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * 加载更多章节
     * @param dialog 进度对话框
     */
    fun loadMoreChapters(dialog: ProgressDialog?) {
        // With an empty bookId the dialog is dismissed without being stored. Sources other than
        // 迷你听书 and 中文听书 request page loadedPages through getBookDetails until they reach their
        // limit. For 通用网站 that is while loadedPages is below genericPageUrls.size, for 完结听书 while
        // it is below 100, and other sources have no limit. For example, 通用网站 with 3 page URLs and
        // loadedPages at 3 ends with the dialog dismissed and a toast. 迷你听书 and 中文听书 re-request
        // their first page instead.
        Log.d("PlayerActivity", "loadMoreChapters - bookSource: $bookSource, loadedPages: $loadedPages, genericPageUrls.size: ${genericPageUrls.size}")
        
        // 确保有书籍ID
        if (bookId.isNotEmpty()) {
            // 保存当前进度对话框引用
            loadingDialog = dialog
            if (bookSource != "迷你听书" && bookSource != "中文听书") {
                if ((bookSource != "通用网站" || loadedPages < genericPageUrls.size) &&
                    (bookSource != "完结听书" || loadedPages < 100)) {
                    // 加载更多章节
                    getBookDetails(loadedPages, bookSource, bookId)
                    return
                }
                Log.d("PlayerActivity", "已加载全部章节，关闭进度对话框")
                dialog?.dismiss()
                Toast.makeText(this, "没有最新章节", Toast.LENGTH_SHORT).show()
                loadingDialog = null
                return
            }
            if (bookSource == "迷你听书") {
                // Same first-page request (pn=0, rn=50) that getBookDetails builds for this
                // source. LoadMoreCallback code 0 handles it here, and code 1 handles the 中文听书
                // request below.
                val rawUrl = "http://search.kuwo.cn/r.s?stype=albuminfo&loginUid=0&loginSid=null&prod=kwplayer_ar_9.1.7.0&bkprod=kwbook_ar_9.1.7.0&source=kwplayer_ar_9.1.7.0_t18.apk&bksource=kwbook_ar_9.1.7.0_t18.apk&corp=kuwo&albumid=${bookId}&pn=0&rn=50&show_copyright_off=1&vipver=MUSIC_8.2.0.0_BCS17&mobi=1&sortby=3&iskwbook=1"
                OkHttpClient().newCall(Request.Builder().url(rawUrl).build()).enqueue(LoadMoreCallback(0, dialog, this))
                return
            }
            if (bookSource == "中文听书") {
                val rawUrl = "https://app.365ting.com/listen/Apitzg2025/chapter?size=30&page=1&sort=asc&bookId=$bookId"
                OkHttpClient().newCall(Request.Builder().url(rawUrl).build()).enqueue(LoadMoreCallback(1, dialog, this))
            }
        } else {
            // 没有书籍ID，直接结束
            dialog?.dismiss()
            Toast.makeText(this, "加载完毕，没有新的章节", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears the sniff and next-episode flags, stops playback and zeroes the seek bar and time
     * labels before anything else. currentEpisodeId is updated even when there is no current book,
     * in which case the method returns without playing. Every branch marks the player as loading.
     * The branches differ only in whether a countdown starts, whether the title is set here, and
     * whether playback goes through PlayerManager.play or through a KuwoPlayTask on a new thread.
     */
    fun playEpisode(episode: Episode) {
        Log.d("PlayerActivity", "=== playEpisode ===")
        Log.d("PlayerActivity", "episode: ${episode.title}, id: ${episode.id}")
        Log.d("PlayerActivity", "isPlayingNextEpisode: false, isSniffing: false")
        isPlayingNextEpisode = false
        isSniffing = false
        PlayerManager.stop()
        binding.seekBar.progress = 0
        binding.tvCurrentTime.text = "00:00"
        binding.tvTotalTime.text = "00:00"
        currentEpisodeId = episode.id
        val book = PlayerManager.currentBook ?: return
        when (book.source) {
            "中文听书",
            "哔哩哔哩",
            "飞鸟听书" -> {
                PlayerManager.setLoadingState(true, false)
                startCountdown()
                PlayerManager.play(book, episode)
            }
            "完结听书" -> {
                PlayerManager.setLoadingState(true, false)
                binding.tvEpisodeTitle.text = episode.title
                PlayerManager.play(book, episode)
            }
            "迷你听书" -> {
                PlayerManager.setLoadingState(true, false)
                startCountdown()
                // For this source, playback is started by KuwoPlayTask on its own thread instead
                // of by a direct PlayerManager.play call.
                Thread(KuwoPlayTask(episode, this, book)).start()
            }
            else -> {
                PlayerManager.setLoadingState(true, false)
                binding.tvEpisodeTitle.text = episode.title
                PlayerManager.play(book, episode)
            }
        }
    }

    /**
     * 保存播放记录到数据库
     */
    fun savePlayRecord() {
        // Does nothing unless both a current book and a current episode exist. It passes the book
        // id, which setDefaultEpisode later matches against record.id. It also passes the episode,
        // the player's current position, the favorite flag and the intro/outro durations.
        val book = PlayerManager.currentBook ?: return
        val episode = PlayerManager.currentEpisode ?: return
        
        playRecordManager.savePlayRecord(
            episode,
            book.title,
            book.coverUrl,
            book.source,
            book.id,
            PlayerManager.currentPosition,
            isFavorite,
            introDuration,
            outroDuration
        )
    }

    // 设置默认章节
    fun setDefaultEpisode() {
        // Acts only when the playlist is non-empty, a current book is set and no episode is
        // current; otherwise it does nothing, so running playback is never replaced. It looks for
        // the saved record whose id equals the book id. If that record's episodeId is still in the
        // playlist, the saved progress goes into resumeProgress and that episode plays. In every
        // other case the episode at DEFAULT_EPISODE_INDEX plays.
        val playlistItems = PlayerManager.episodes.toList()
        Log.d("PlayerActivity", "setDefaultEpisode - 章节数量: ${playlistItems.size}")
        
        if (playlistItems.isNotEmpty()) {
            val book = PlayerManager.currentBook
            val currentEpisode = PlayerManager.currentEpisode
            Log.d("PlayerActivity", "setDefaultEpisode - book: ${book?.title}, currentEpisode: ${currentEpisode?.title}")
            
            if (book != null && currentEpisode == null) {
                // This local shadows the bookId field and holds the id of
                // PlayerManager.currentBook.
                val bookId = book.id
                Log.d("PlayerActivity", "从数据库读取播放记录: bookId=$bookId")
                
                // 从数据库读取播放记录
                val records = playRecordManager.getPlayRecords()
                Log.d("PlayerActivity", "查询播放记录 - bookId=$bookId, 总记录数=${records.size}")
                
                // 记录所有数据库内容
                records.forEach { record ->
                    Log.d("PlayerActivity", "记录详情: link=${record.id}, title=${record.title}, progress=${record.progress}")
                }
                
                // getPlayRecords returns the whole list, which is searched linearly; the first
                // record with a matching id wins.
                val record = records.find { 
                    it.id == bookId
                }
                
                if (record != null) {

                    val savedEpisodeId = record.episodeId
                    val savedProgress = record.progress
                    Log.d("PlayerActivity", "找到播放记录: ${record.title}, episodeId=$savedEpisodeId, progress=$savedProgress")
                    val episodeInList = playlistItems.find {
                        it.id == savedEpisodeId
                    }
                    if (episodeInList != null) {
                        // 找到对应的item，保存需要恢复的播放进度
                        resumeProgress = savedProgress
                        Log.d("PlayerActivity", "保存需要恢复的播放进度: $savedProgress")

                        playEpisode(episodeInList)
                    } else {
                        val defaultEpisode = playlistItems[DEFAULT_EPISODE_INDEX]
                        Log.d("PlayerActivity", "找不到保存的章节，使用默认章节: ${defaultEpisode.title}")
                        playEpisode(defaultEpisode)
                    }
                } else {
                    val defaultEpisode = playlistItems[DEFAULT_EPISODE_INDEX]
                    Log.d("PlayerActivity", "没有播放记录，使用默认章节: ${defaultEpisode.title}")
                    playEpisode(defaultEpisode)
                }
            }
        }
    }

    // 更新收藏图标
    fun updateFavoriteIcon() {
        // Favorite shows the filled icon with a fixed red tint; otherwise the outline icon is
        // tinted with text_secondary.
        if (isFavorite) {
            binding.ivFavorite.setImageResource(R.drawable.ic_favorite_filled)
            binding.ivFavorite.setColorFilter(android.graphics.Color.parseColor("#FF6B6B"))
        } else {
            binding.ivFavorite.setImageResource(R.drawable.ic_favorite)
            binding.ivFavorite.setColorFilter(resources.getColor(R.color.text_secondary, null))
        }
    }

    /**
     * 更新播放/暂停按钮图标
     * @param isPlaying 是否正在播放
     */
    fun updatePlayPauseIcon(isPlaying: Boolean) {
        val resId = if (isPlaying) {
            R.drawable.ic_pause
        } else {
            R.drawable.ic_play
        }

        binding.fabPlayPause.setImageResource(resId)
        
    }

    // 统一开启循环检测的方法
    fun startCountdown() {
        // timerTicks restarts at zero, and PlayerUiTask code 5 is queued on the UI thread before
        // the new timer starts. Because the old timer is cancelled first, a second call restarts
        // the countdown instead of running two at once.
        timerTicks = 0
        runOnUiThread(PlayerUiTask(5, this))
        // The countdown is stored in sniffTimer, which onDestroy cancels.
        sniffTimer?.cancel()
        sniffTimer = SniffCountdownTimer(this).start()
    }

    // 下载音频到本地
    fun startDownload() {
        // 1. 获取信息
        val bookTitle = binding.tvBookTitle.text.toString()
        // The title comes from the on-screen label and the URL from PlayerManager. Only a missing
        // episode aborts, with a toast and no UI change. The UI switches to the downloading state
        // before the work starts. DownloadTask runs as the coroutine body on Dispatchers.IO, and
        // its Job is kept in downloadJob.
        val episodeInfo = PlayerManager.currentEpisode
        val url = PlayerManager.getCurrentAudioUrl()

        if (episodeInfo == null) {
            Toast.makeText(this, "无法获取当前章节信息", Toast.LENGTH_SHORT).show()
            return
        }

        // 2. 设置 UI 状态
        isDownloading = true
        binding.progressDownload.visibility = View.VISIBLE
        binding.tvDownloadText.text = "下载中"
        binding.ivDownloadIcon.visibility = View.INVISIBLE // 隐藏图标

        // 3. 启动协程执行下载
        downloadJob = CoroutineScope(Dispatchers.IO).launch(block = DownloadTask(this, bookTitle, url, episodeInfo))
    }

    // 获取书籍列表信息
    fun getBookDetails(pageNumber: Int, platform: String, link: String) {
        // Page 0 first tries the episode cache keyed by link. A hit is shown through
        // CachedEpisodesTask on the UI thread and no request is built, though sources other than
        // 迷你听书, 中文听书 and 完结听书 also start a ChapterUpdateTask thread. Later pages, and page 0 on a
        // cache miss, build a request chosen by platform and hand the response to a
        // source-specific OkHttp callback. Results reach the activity only through those
        // callbacks.
        Log.d("PlayerActivity", "getBookDetails - platform: $platform, bookId: $link, page: $pageNumber")
        // runOnUiThread runs the task at once when already on the main thread and posts it
        // otherwise, so this call works from any thread.
        runOnUiThread(PlayerUiTask(0, this))
        
        // 第一页：先检查缓存，再根据书籍来源决定采用什么逻辑获取相应章节信息
        // 后续页：直接从服务器获取
        if (pageNumber == 0) {
            val cachedEpisodes = EpisodeCacheManager.loadEpisodeList(this, link)
            if (!cachedEpisodes.isNullOrEmpty()) {
                Log.d("PlayerActivity", "使用缓存的章节列表: ${cachedEpisodes.size}")
                runOnUiThread(CachedEpisodesTask(cachedEpisodes, this))
                if (platform != "迷你听书" &&
                    platform != "中文听书" &&
                    platform != "完结听书") {
                    Thread(ChapterUpdateTask(link, this)).start()
                }
                return
            }
        }
        when {
            platform == "迷你听书" -> {
                // 构建第一页 API 并使用 OkHttp 异步请求
                val rawUrl = "http://search.kuwo.cn/r.s?stype=albuminfo&loginUid=0&loginSid=null&prod=kwplayer_ar_9.1.7.0&bkprod=kwbook_ar_9.1.7.0&source=kwplayer_ar_9.1.7.0_t18.apk&bksource=kwbook_ar_9.1.7.0_t18.apk&corp=kuwo&albumid=${link}&pn=0&rn=50&show_copyright_off=1&vipver=MUSIC_8.2.0.0_BCS17&mobi=1&sortby=3&iskwbook=1"
                android.util.Log.d("PlayerActivity", "迷你听书第一页API: $rawUrl")

                // This branch and the 中文听书 one use OkHttp's default timeouts; the other sources
                // build clients with 30-second connect and read timeouts.
                val client = OkHttpClient()
                val request = Request.Builder().url(rawUrl).build()
                client.newCall(request).enqueue(KuwoChapterCallback(this, pageNumber, link, client))
            }
            platform == "中文听书" -> {
                val rawUrl = "https://app.365ting.com/listen/Apitzg2025/chapter?size=30&page=1&sort=asc&bookId=$link"
                Log.d("PlayerActivity", "中文听书第一页API: $rawUrl")
                val client = OkHttpClient()
                val request = Request.Builder().url(rawUrl).build()
                client.newCall(request).enqueue(ZhongwenChapterCallback(this, pageNumber, link, client))
            }
            platform == "飞鸟听书" -> {
                Log.d("PlayerActivity", "处理飞鸟听书章节列表")
                val firstPageUrl = "http://mobile.ximalaya.com/mobile/others/ca/album/track/$link/true/1/50"
                Log.d("PlayerActivity", "飞鸟听书第一页API: $firstPageUrl")

                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder().url(firstPageUrl).build()
                client.newCall(request).enqueue(FeiniaoChapterCallback(this, pageNumber, link, client))
            }
            platform == "蜻蜓免费" -> {
                Log.d("PlayerActivity", "处理蜻蜓免费章节列表")
                // 获取电台信息
                val firstPageUrl = "https://webapi.qingting.fm/api/mobile/channels/$link"
                Log.d("PlayerActivity", "获取蜻蜓免费版本号: $firstPageUrl")
                
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                
                val request = Request.Builder()
                    .url(firstPageUrl)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Safari/537.36")
                    .build()
                
                // Only the channel info is requested here, and QingtingChannelCallback gets no
                // page number.
                client.newCall(request).enqueue(QingtingChannelCallback(this, link, client))
            }
            platform == "完结听书" -> {
                Log.d("PlayerActivity", "处理完结听书章节列表")
                Log.d("PlayerActivity", "获取书籍详情页面: $link")
                
                runOnUiThread(PlayerUiTask(1, this))
                
                val request = Request.Builder()
                    .url(link)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Safari/537.36")
                    .build()
                
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                
                // The full link is fetched as an HTML page; HtmlPageCallback receives neither the
                // page number nor the link.
                client.newCall(request).enqueue(HtmlPageCallback(this, 4))
            }
            platform == "哔哩哔哩" -> {
                Log.d("PlayerActivity", "处理哔哩哔哩章节列表")
                runOnUiThread(PlayerUiTask(2, this))

                val headers = Headers.Builder()
                    .add("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1")
                    .add("cookie", "buvid3=A3596570-1B6C-4AEC-ACFA-02E48CE148")
                    .build()

                // link 不是完整URL时按bvid拼接详情接口
                var bookUrl = link
                if (!bookUrl.startsWith("http")) {
                    bookUrl = "https://api.bilibili.com/x/web-interface/view/detail?bvid=$bookUrl"
                }

                Log.d("PlayerActivity", "获取哔哩哔哩书籍详情页面: $bookUrl")

                val request = Request.Builder()
                    .url(bookUrl)
                    .headers(headers)
                    .build()

                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                // The callback receives the original link, not the rebuilt bookUrl.
                client.newCall(request).enqueue(ChapterPageCallback(this, pageNumber, link))
            }
            // The when branches are tried in order, so this link test only applies when the
            // platform matched none of the earlier names.
            platform == "爱听书网" || link.contains("tingshuwang.cc") -> {
                Log.d("PlayerActivity", "处理爱听书网章节列表")
                // 爱听书网的link是完整URL
                runOnUiThread(PlayerUiTask(3, this))
                Log.d("PlayerActivity", "获取爱听书网书籍详情页面: $link")
                
                val request = Request.Builder()
                    .url(link)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Safari/537.36")
                    .build()
                
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                
                client.newCall(request).enqueue(ChapterPageCallback(this, pageNumber, link))
            }
            else -> {
                // 其他网站
                Log.d("PlayerActivity", "处理其他网站章节列表")
                runOnUiThread(PlayerUiTask(4, this))
                Log.d("PlayerActivity", "获取书籍详情页面: $link")
                
                val request = Request.Builder()
                    .url(link)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Safari/537.36")
                    .build()
                
                val client = OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()
                
                // The argument order differs from ChapterPageCallback here: link comes before
                // pageNumber.
                client.newCall(request).enqueue(GenericChapterCallback(this, link, pageNumber))
            }
        }
    }

    /**
     * With no player the speed counts as 1.0. Exactly 1.0 shows the speed string resource, and any
     * other value is shown with an x suffix, so 1.5 becomes "1.5x".
     */
    fun updateSpeedLabel() {

        val speed: Float = PlayerManager.player?.获取播放速度() ?: 1.0f

        if (speed == 1.0f) {
            binding.tvSpeed.text = getString(R.string.speed)
        } else {
            binding.tvSpeed.text = "${speed}x"
        }
    }


}
