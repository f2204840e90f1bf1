/*
 * A mini player bar that stays hidden until bind receives a non-null book, then shows the book and
 * episode titles and loads the cover with Glide. Two bars share the space: progressBar, which live
 * sources hide, and loadingProgressBar, the spinner. setLoading swaps between them, either at once
 * or 500 ms later through a main-looper handler. isLiveSource is read by bind and setLoading to
 * decide whether to restore progressBar, so setIsLiveSource should come first. Taps on play/pause,
 * the playlist button and the root view go to registered lambdas.
 */
package com.yf.yuji.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.gif.GifOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.yf.yuji.R
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.Episode

class SimpleBottomPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
    // defStyleAttr作为第三个参数，用于从主题中获取默认样式
) : FrameLayout(context, attrs, defStyleAttr) {

    private val rootView: View
    private val coverImage: ImageView
    private val titleView: TextView
    private val episodeTitleView: TextView
    private val playPauseButton: ImageView
    private val progressBar: ProgressBar
    private val loadingProgressBar: ProgressBar

    // 用于延迟显示加载圈的Handler
    private val handler = Handler(Looper.getMainLooper())
    // 当前封面的加载目标，换书时先取消，旧封面不会晚到覆盖
    private var coverTarget: CustomTarget<Bitmap?>? = null

    // 播放状态
    var playing: Boolean = false
        set(value) {
            field = value
            playPauseButton.setImageResource(
                if (value) R.drawable.ic_pause
                else R.drawable.ic_play
            )
        }

    // 直播源标识
    private var isLiveSource: Boolean = false

    // 当前播放信息（公有属性，以便外部访问）
    var currentBook: AudioBook? = null
        /**
         * Only bind changes these, and it stores null as well, so they always match what was last
         * bound.
         */
        private set
    var currentEpisode: Episode? = null
        private set

    // 播放/暂停事件的回调（用于直接播放）
    private var onPlayPauseClickListener: (() -> Unit)? = null

    // 播放列表按钮点击事件的回调
    private var onPlaylistClickListener: (() -> Unit)? = null

    // 整个视图点击事件的回调
    private var onItemClickListener: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_simple_bottom_player, this, true)

        // Every view field is assigned here, after inflating with attachToRoot true. The playing
        // setter and bind depend on these fields being set.
        rootView = findViewById(R.id.rootView)
        coverImage = findViewById(R.id.ivAlbumCover)
        titleView = findViewById(R.id.tvTitle)
        episodeTitleView = findViewById(R.id.tvEpisodeTitle)
        playPauseButton = findViewById(R.id.ivPlayPause)
        val playlistButton: ImageView = findViewById(R.id.ivPlaylist)
        progressBar = findViewById(R.id.progressBar)
        loadingProgressBar = findViewById(R.id.progressBarLoading)

        // 初始隐藏
        visibility = View.GONE

        // 设置按钮点击事件
        playPauseButton.setOnClickListener {
            // 播放/暂停按钮的点击事件，调用onPlayPauseClickListener
            onPlayPauseClickListener?.invoke()
        }
        
        playlistButton.setOnClickListener {
            // 播放列表按钮的点击事件，调用onPlaylistClickListener
            onPlaylistClickListener?.invoke()
        }
        
        // 设置整个视图的点击事件
        rootView.setOnClickListener {
            onItemClickListener?.invoke()
        }
    }

    /**
     * This changes only progressBar; loadingProgressBar keeps whatever state setLoading left it
     * in.
     */
    fun setIsLiveSource(isLive: Boolean) {
        isLiveSource = isLive
        // 直播源：隐藏蓝色加载圈
        // 点播源：显示蓝色加载圈
        progressBar.visibility = if (isLive) View.GONE else View.VISIBLE
    }

    fun setOnItemClickListener(listener: () -> Unit) {
        onItemClickListener = listener
    }

    fun setOnPlayPauseClickListener(listener: () -> Unit) {
        onPlayPauseClickListener = listener
    }

    fun setOnPlaylistClickListener(listener: () -> Unit) {
        onPlaylistClickListener = listener
    }

    /**
     * 绑定播放信息
     */
    fun bind(book: AudioBook?, episode: Episode?) {
        currentBook = book
        currentEpisode = episode

        if (book != null) {
            visibility = View.VISIBLE

            // 设置标题（书名）
            titleView.text = book.title
            // A TextView scrolls its marquee only while selected or focused, so selecting it
            // starts the scroll.
            titleView.isSelected = true // 启用跑马灯效果

            // 设置子标题（没有章节时清空）
            if (episode != null) {
                episodeTitleView.text = episode.title
                episodeTitleView.isSelected = true // 启用跑马灯效果
            } else {
                // Clears the previous episode's title so it is not left showing under a new book.
                episodeTitleView.text = ""
            }

            // 检查是否为本地文件或网盘
            val isLocalFile = book.category == "本地文件"
            val isBaiduPan = book.category == "百度网盘"
            val isAliyunPan = book.category == "阿里网盘"

            // All three branches make the same loadCover call, so the category does not change how
            // the cover is loaded.
            if (isLocalFile) {
                loadCover(book.coverUrl)
            } else if (isBaiduPan || isAliyunPan) {
                loadCover(book.coverUrl)
            } else {
                // 默认使用Glide加载封面
                loadCover(book.coverUrl)
            }

            // 直播源：隐藏蓝色加载圈
            // 点播源：显示蓝色加载圈
            if (!isLiveSource && loadingProgressBar.visibility != View.VISIBLE) {
                // progressBar is restored only when the spinner is hidden, so a bind during
                // loading does not show both bars at once.
                progressBar.visibility = View.VISIBLE
            }
        } else {
            // 没有播放信息时隐藏View
            visibility = View.GONE
        }
    }

    /**
     * 加载封面通用方法（增加生命周期与异常保护）
     */
    private fun loadCover(coverUrl: String) {
        // 确保View仍然附加到窗口
        if (!isAttachedToWindow()) return

        try {
            // Clearing the stored target cancels its request before a new one starts.
            coverTarget?.let { Glide.with(context).clear(it) }
            // Loads a bitmap request, using a fixed default URL when coverUrl is empty. It decodes
            // GIFs without animation, scales to 150x150, skips the disk cache and falls back to
            // R.drawable.icon on error. The new target is kept so the next call can clear it.
            coverTarget = Glide.with(context)
                .asBitmap()
                .load(coverUrl.takeIf { it.isNotEmpty() } ?: "https://pic.huanting.cc/file/content/2026/6959B85969DE1.jpg") // 封面为空时使用默认封面
                .set(GifOptions.DISABLE_ANIMATION, true)
                .override(150, 150)
                .error(R.drawable.icon)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(object : CustomTarget<Bitmap?>(150, 150) {
                    // Glide calls this on the main thread, so setting the bitmap here is allowed.
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                        // 加载完成，更新UI
                        coverImage.setImageBitmap(resource)
                    }

                    // Clearing leaves whatever bitmap coverImage already holds.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        // 可以在这里清理资源
                    }

                    // On failure the default icon replaces any older cover.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // 加载失败，显示默认图标
                        coverImage.setImageResource(R.drawable.icon)
                    }
                })
        } catch (e: Exception) {
            // 如果在调度(schedule)时就崩溃了，至少在这里捕获，防止程序闪退
        }
    }

    /**
     * 设置缓冲状态
     */
    fun setBuffering(isBuffering: Boolean) {
        // Buffering always takes the delayed path. A short stall therefore never shows the spinner
        // if setBuffering(false) arrives within 500 ms.
        setLoading(isBuffering, false)  // 使用延迟显示加载圈
    }

    /**
     * 设置加载状态
     * @param isLoading 是否加载中
     * @param immediate 是否立即显示（用于用户操作）
     */
    fun setLoading(isLoading: Boolean, immediate: Boolean) {
        android.util.Log.d("SimpleBottomPlayerView", "setLoading - isLoading: $isLoading, immediate: $immediate")
        // Both branches first remove everything posted on the handler; only the delayed show below
        // is ever posted. For example, setBuffering(true) at 0 and then setLoading(false, true) at
        // 300 cancels the show, and the spinner never appears.
        if (isLoading) {
            // 显示加载状态
            handler.removeCallbacksAndMessages(null)
            if (immediate) {
                // 用户操作，立即显示加载圈
                android.util.Log.d("SimpleBottomPlayerView", "setLoading - 立即显示加载圈")
                // Immediate mode swaps to the spinner in the same call and hides progressBar.
                loadingProgressBar.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            } else {
                // 缓冲加载，延迟显示加载圈
                android.util.Log.d("SimpleBottomPlayerView", "setLoading - 延迟500ms显示加载圈")
                // If loading is still on after 500 ms, the spinner replaces progressBar.
                handler.postDelayed({
                    loadingProgressBar.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }, 500) // 延迟500ms显示
            }
        } else {
            // 隐藏加载状态
            android.util.Log.d("SimpleBottomPlayerView", "setLoading - 隐藏加载圈")
            // Cancels a pending delayed show so the spinner cannot appear after loading has ended.
            handler.removeCallbacksAndMessages(null)
            loadingProgressBar.visibility = View.GONE
            // 直播源：隐藏蓝色加载圈
            // 点播源：显示蓝色加载圈
            if (!isLiveSource) {
                // For live sources progressBar is left hidden, as setIsLiveSource set it.
                progressBar.visibility = View.VISIBLE
            }
        }
    }
}
