/*
 * Shows the current playlist as full-screen pages in a vertical ViewPager2, one page per entry.
 * The pages come from PlayerManager's shared playlist or, when that is empty, from a single entry
 * described by intent extras. Swiping to a page passes its index to PlayerManager.selectIndex.
 * State, progress and error listeners are registered on PlayerManager in onCreate and removed
 * again in onDestroy. The activity also keeps the sleep-timer state, a remaining-seconds count and
 * a task posted to the main-thread handler, and writes that state into the timer label of every
 * attached page.
 */
package com.yf.yuji

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import b3.ThemeManager

import com.yf.yuji.adapter.SlidePlayerAdapter
import com.yf.yuji.databinding.ActivitySlidePlayerBinding
import com.yf.yuji.model.PlaylistItemType

import l3.LazyFactory
import l3.PlayerAction
import l3.ClickAction
import l3.ProgressListener
import l3.ErrorCallback

import m3.PlaylistItem2

import n3.SourcePlatform
import n3.PlayerManager

class SlidePlayerActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySlidePlayerBinding
    private var adapter: SlidePlayerAdapter? = null
    /**
     * The runnable currently posted for the sleep timer; non-null means a timer is active, and the
     * same instance is needed to remove it from the handler.
     */
    private var sleepTimerTask: ClickAction? = null
    /**
     * Zero means no timer is running, which makes updateSleepTimerLabels show the default label
     * instead of a countdown.
     */
    var sleepTimerRemaining = 0 // 剩余总秒数
    /**
     * Bound to the main looper, so the posted timer task runs on the UI thread where it may touch
     * views.
     */
    val handler = Handler(Looper.getMainLooper())

    private var currentPosition = 0
    private var category = "音乐"  // 默认分类
    /**
     * Handed to the adapter as screenMode; only this class can reassign it.
     */
    private var playMode = 0
        private set

    companion object {
    private const val DEFAULT_START_INDEX = 0

    /**
     * 将总秒数格式化为 HH:MM:SS 或 MM:SS
     */
    fun formatDuration(totalSeconds: Int): String {
        // Example: 3725 seconds gives 1 hour, 125 % 3600 / 60 = 2 minutes and 5 seconds, shown as
        // "01:02:05"; 125 seconds gives 0 hours and is shown as "02:05".
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        return if (hours > 0) {
            // 有小时，显示 HH:MM:SS
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            // 没有小时，显示 MM:SS
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * 设置播放状态图标
     */
    fun setPlayStateIcon(imageView: ImageView, mediaSource: SourcePlatform) {
        // The when has no else branch and must cover every SourcePlatform value, so adding a value
        // to that enum requires a branch here before the code compiles.
        val iconResId = when (mediaSource) {
            SourcePlatform.XIMALAYA, SourcePlatform.KUWO -> R.drawable.sx
            SourcePlatform.JUSHUBAO, SourcePlatform.KUGOU -> R.drawable.sj
            SourcePlatform.TINGBOOK, SourcePlatform.NETEASE, SourcePlatform.QINGTING, SourcePlatform.LANREN -> R.drawable.dq
        }
        imageView.setImageResource(iconResId)
        imageView.setColorFilter(Color.BLACK)
    }
}

    // 播放状态监听器
    private val playbackListener = ProgressListener(this, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applyTheme(this)
        window.statusBarColor = ThemeManager.currentTheme().color
        window.navigationBarColor = resources.getColor(R.color.background)

        // 1. ViewBinding 初始化
        binding = ActivitySlidePlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 2. 系统 UI 设置
        window.run {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Lets content draw behind the status and navigation bars and asks for dark status-bar
            // icons over a light background.
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            )
            // Replaces the theme colours set at the start of onCreate, so both bars end up
            // transparent over the pager.
            statusBarColor = android.graphics.Color.TRANSPARENT
            navigationBarColor = android.graphics.Color.TRANSPARENT
        }

        // 3. 读取播放列表上下文
        val items = PlayerManager.playList.toList()

        // The category comes from the first playlist entry when it has one, else from the
        // book_category extra, else the default; the categories of later entries are not read.
        category = if (items.isNotEmpty() && items[0].category.isNotEmpty()) {
            items[0].category
        } else {
            intent.getStringExtra("book_category") ?: "音乐"  // 默认分类
        }

        // 获取书籍信息
        val title = intent.getStringExtra("book_title") ?: "未知标题"
        val cover = intent.getStringExtra("book_cover") ?: ""
        val author = intent.getStringExtra("book_author") ?: ""

        Log.d("SlidePlayerActivity", "标题: $title, 封面: $cover, 分类: $category")

        // 4. 初始化播放列表
        if (items.isEmpty()) {
            // 只有单首歌
            val bookId = intent.getStringExtra("book_id") ?: ""

            // With no shared playlist, a single page is built from the intent extras, and any
            // missing extra falls back to the defaults above.
            playerItems.add(
                PlaylistItem2(
                    bookId = bookId,
                    bookTitle = title,
                    bookAuthor = author,
                    bookCover = cover
                )
            )
            this@SlidePlayerActivity.currentPosition = DEFAULT_START_INDEX
        } else {
            // 有播放列表
            playerItems.clear()
            // Each shared entry becomes one page in the same order, so pager positions match
            // PlayerManager indexes; only MUSIC entries get a lyric URL built from their id.
            for (item in items) {
                playerItems.add(
                    PlaylistItem2(
                        bookId = item.id,
                        bookTitle = item.title,
                        bookAuthor = item.artist,
                        bookCover = item.coverUrl,
                        // 歌词地址：音乐按歌曲 id 取酷我歌词
                        url = if (item.type == PlaylistItemType.MUSIC) "http://m.kuwo.cn/newh5/singles/songinfoandlrc?musicId=${item.id}" else ""
                    )
                )
            }
            // A negative current index such as -1 is raised to 0; an index past the end is kept
            // and then skipped by the bounds check below.
            this@SlidePlayerActivity.currentPosition = PlayerManager.currentIndex.coerceAtLeast(DEFAULT_START_INDEX)
        }

        // 5. 映射播放器类型
        val playerType = when (category) {
            "戏曲", "喜马免费", "懒人免费", "蜻蜓免费" -> "戏曲"
            "电台" -> "电台"
            "本地文件", "百度网盘", "阿里网盘" -> "文件"
            else -> "音乐"
        }

        // 6. 初始化适配器
        adapter = SlidePlayerAdapter(
            items = playerItems,
            category =playerType,
            screenMode = playMode, // 传递播放模式
            onPlayPauseClick = ClickAction(this, 0),
            onPlayModeClick = PlayerAction(this, 3),
            onSpeedClick = PlayerAction(this, 1),
            onTimerClick = PlayerAction(this, 2),
            onCollectClick = ClickAction(this, 1),
            onPrevClick = LazyFactory(4),
            onNextClick = ClickAction(this, 2),
            onSpeedUp = ClickAction(this, 3),
            onSpeedDown = ClickAction(this, 4)
        )

        binding.viewPager.adapter = adapter
        binding.viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL

        // 设置初始位置
        if (this@SlidePlayerActivity.currentPosition < playerItems.size) {
            // Applied only when the index lies within playerItems; otherwise the pager stays on
            // its first page.
            binding.viewPager.setCurrentItem(this@SlidePlayerActivity.currentPosition)
        }

        // 7. 注册页面切换监听器
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Records the visible page for notifyPlayStateChanged. The playlist is read again
                // on each swipe, and the selection is passed on only when the position exists in
                // it, so in single-entry mode a swipe changes only currentPosition.
                this@SlidePlayerActivity.currentPosition = position
                val items = PlayerManager.playList.toList()

                if (items.isNotEmpty() && position < items.size) {
                    PlayerManager.selectIndex(position)
                }
            }
        })

        // 8. 绑定播放器管理器
        PlayerManager.stateListener = PlayerAction(this, 0)

        PlayerManager.attach(this)

        // 9. 添加播放监听器
        PlayerManager.addListener(playbackListener)

        // 10. 设置错误监听
        PlayerManager.errorListener = ErrorCallback(this, 3)

        // 关闭窗口动画
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        // 关闭窗口动画
        overridePendingTransition(0, 0)
    }

    // 取消定时
    fun cancelSleepTimer() {
        Toast.makeText(this, "已取消定时关闭", Toast.LENGTH_SHORT).show()

        // Removes the pending task from the handler before dropping the reference; clearing the
        // reference alone would leave the task queued.
        sleepTimerTask?.let { handler.removeCallbacks(it) }
        sleepTimerTask = null
        sleepTimerRemaining = 0
        updateSleepTimerLabels()
    }

    // 开启定时
    fun startSleepTimer(minutes: Int) {
        // Cancelling first keeps at most one timer task queued, and the cancel toast is shown
        // before the new one.
        if (sleepTimerTask != null) cancelSleepTimer() // 先取消可能存在的旧任务
        Toast.makeText(this, "已设置${minutes}分钟定时关闭", Toast.LENGTH_SHORT).show()

        // For example, 30 minutes gives 1800 seconds.
        sleepTimerRemaining = minutes * 60
        sleepTimerTask = ClickAction(this, 8)
        // Posted with no delay, so the task first runs on a later pass of the main loop; what it
        // does with the remaining seconds is defined by ClickAction.
        handler.post(sleepTimerTask!!)
    }

    // 更新定时标签
    fun updateSleepTimerLabels() {
        // 遍历当前 ViewPager 的子 View
        // The pages are the children of the pager's inner RecyclerView.
        val pages = binding.viewPager.getChildAt(0) as ViewGroup
        // Child 0 of a ViewPager2 is its internal RecyclerView, whose children are only the pages
        // currently attached, so only those labels are rewritten here.
        val childCount = pages.childCount
        for (i in 0 until childCount) {
            val view = pages.getChildAt(i)
            // Pages whose tag is not a SlidePlayerAdapter.ViewHolder are skipped.
            val viewHolder = view.tag as? SlidePlayerAdapter.ViewHolder
            viewHolder?.let {
                if (sleepTimerRemaining > 0) {
                    // For example, 125 seconds shows "02:05"; hours are not split out, so 6000
                    // seconds shows "100:00".
                    val mins = sleepTimerRemaining / 60
                    val secs = sleepTimerRemaining % 60
                    it.binding.timerLabel.text = String.format("%02d:%02d", mins, secs)
                } else {
                    it.binding.timerLabel.text = "定时"
                }
            }
        }
    }

    // 通知播放状态变化，更新当前可见页面的播放按钮
    fun notifyPlayStateChanged() {
        try {
            // 获取ViewPager2的适配器
            val adapter = binding.viewPager.adapter as? SlidePlayerAdapter
            // Only an in-range position is refreshed, with the "play_state" payload so the adapter
            // can rebind just part of the page; any exception is discarded and leaves the page as
            // it was.
            if (adapter != null && currentPosition >= 0 && currentPosition < playerItems.size) {
                // 使用notifyItemChanged通知RecyclerView更新当前项
                binding.viewPager.adapter?.notifyItemChanged(currentPosition, "play_state")
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Backing list for the pages, filled in onCreate and passed to the adapter as its items; pager
     * positions index into it.
     */
    private val playerItems = ArrayList<PlaylistItem2>()

    override fun onDestroy() {
        super.onDestroy()

        // 移除监听器
        PlayerManager.removeListener(playbackListener)
        // Clearing these, along with removing the progress listener, stops the shared
        // PlayerManager from calling back into a destroyed activity.
        PlayerManager.stateListener = null
        PlayerManager.errorListener = null

        // 清理定时器
        sleepTimerTask?.let { handler.removeCallbacks(it) }
    }

    /**
     * Runs on every return to the foreground: PlayerManager.refresh is called first, then the
     * visible page is rebound with the play_state payload.
     */
    override fun onResume() {
        super.onResume()
        // 刷新播放状态
        PlayerManager.refresh()
        // 通知适配器播放状态变化
        notifyPlayStateChanged()
    }
}
