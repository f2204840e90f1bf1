/*
 * Binds each playlist entry to a full-page player view with title, cover, seek bar, control
 * buttons and a lyrics list. A full bind fills the text, starts a background lyrics load, loads
 * the cover through Glide, wires listener objects that call back into this adapter, and restarts a
 * per-holder progress runnable. The companion functions restyle a bound holder: they set the
 * play/pause icon, highlight and scroll the lyric line for a playback position, and apply a
 * gradient theme built from two colors or a random one. Per-view state lives in ViewHolder and is
 * touched only on the main thread through its handler.
 */
package com.yf.yuji.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.yf.yuji.R
import com.yf.yuji.databinding.ItemSlidePlayerBinding

import java.util.Random

import kotlin.math.abs

import l3.ClickAction
import l3.LazyFactory
import l3.LyricSeekListener
import l3.PlayerAction

import m3.ButtonClickListener
import m3.MusicModeClickListener
import m3.PlaylistItem2
import m3.PositionClickListener

import n3.LyricLine
import n3.PlayerManager

/**
 * Holds the entries, the category and the click actions that the listener objects created in
 * onBindViewHolder reach through this adapter; screenMode is mutable and is read on each full
 * bind.
 */
class SlidePlayerAdapter(
    val items: List<PlaylistItem2>,
    val category: String,
    var screenMode: Int,
    val onPlayPauseClick: ClickAction,
    val onPlayModeClick: PlayerAction,
    val onSpeedClick: PlayerAction,
    val onTimerClick: PlayerAction,
    val onCollectClick: ClickAction,
    val onPrevClick: LazyFactory,
    val onNextClick: ClickAction,
    val onSpeedUp: ClickAction,
    val onSpeedDown: ClickAction,
) : RecyclerView.Adapter<SlidePlayerAdapter.ViewHolder>() {

    companion object {
        // 播放状态更新
        fun updatePlayState(holder: ViewHolder) {
            // The tint must be applied after setImageResource, because that call swaps in a fresh
            // drawable that has no tint.
            val isPlaying = PlayerManager.isPlaying()
            holder.binding.btnPlayPause.setImageResource(
                if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
            )

            try {
                // The title color acts as the theme signal: applyTheme sets it to white for dark
                // backgrounds, which gives #333333 here, and any other color gives #666666.
                val tintColor = holder.binding.tvTitle.currentTextColor.let { color ->
                    if (color == Color.WHITE) {
                        Color.parseColor("#333333")
                    } else {
                        Color.parseColor("#666666")
                    }
                }
                tintImage(holder.binding.btnPlayPause, tintColor)
            } catch (e: Exception) { }
        }

        // 更新歌词高亮
        fun highlightLyric(adapter: SlidePlayerAdapter, holder: ViewHolder, currentPosition: Long) {
            // Lines are assumed sorted by time. With times [0, 5000, 9000], position 6000 stops at
            // i=2 and gives index 1, position 10000 never breaks and keeps the last line, and a
            // position before the first time gives 0.
            val lyrics = holder.lyrics
            if (lyrics.isEmpty()) return

            // 找到当前播放位置所在的歌词行
            var index = lyrics.size - 1
            for (i in lyrics.indices) {
                if (lyrics[i].time > currentPosition) {
                    index = if (i > 0) i - 1 else 0
                    break
                }
            }
            // The index is never negative once the list is non-empty, so this branch runs on every
            // call that gets here.
            if (index >= 0) {
                holder.lyricsAdapter?.setCurrentIndex(index)

                val layoutManager = holder.binding.rvLyrics.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    val visibleHeight = holder.binding.rvLyrics.height
                    // Keeps the current line a third of the way down the visible list; before
                    // layout the height is 0, so the offset is 0 too.
                    val offset = visibleHeight / 3
                    layoutManager.scrollToPositionWithOffset(index, offset)
                }
            }
        }

        // 应用主题
        fun applyTheme(holder: ViewHolder, dominantColor: Int, vibrantColor: Int) {
            // The bottom stop is vibrantColor moved 30% toward white on each channel, e.g. red 100
            // becomes 100 + (155 * 0.3 = 46) = 146.
            val gradient = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    dominantColor,
                    Color.argb(
                        Color.alpha(vibrantColor),
                        (Color.red(vibrantColor) + ((255 - Color.red(vibrantColor)) * 0.3f).toInt()).coerceIn(0, 255),
                        (Color.green(vibrantColor) + ((255 - Color.green(vibrantColor)) * 0.3f).toInt()).coerceIn(0, 255),
                        (Color.blue(vibrantColor) + ((255 - Color.blue(vibrantColor)) * 0.3f).toInt()).coerceIn(0, 255)
                    )
                )
            )
            holder.binding.playerBackground.background = gradient

            // Takes a weighted luminance of dominantColor; despite the name, the flag is true when
            // luminance is at most 127.5, i.e. a dark background, which selects white text.
            val isLightColor = (0.299 * Color.red(dominantColor) +
                    0.587 * Color.green(dominantColor) +
                    0.114 * Color.blue(dominantColor)).let {
                val brightness = 1 - (it / 255)
                brightness >= 0.5
            }

            val textColor = if (isLightColor) Color.WHITE else Color.BLACK
            val secondaryTextColor = if (isLightColor) Color.parseColor("#CCFFFFFF") else Color.parseColor("#88000000")
            holder.binding.apply {
                tvTitle.setTextColor(textColor)
                tvArtist.setTextColor(secondaryTextColor)
                tvCategory.setTextColor(textColor)
                tvCurrentTime.setTextColor(secondaryTextColor)
                tvTotalTime.setTextColor(secondaryTextColor)
                seekBar.progressTintList = ColorStateList.valueOf(textColor)
                seekBar.thumbTintList = ColorStateList.valueOf(textColor)
                seekBar.progressBackgroundTintList = ColorStateList.valueOf(secondaryTextColor)
                tintImage(btnBack, textColor)
                tintImage(btnRepeat, textColor)
                tintImage(btnPrevious, textColor)
                tintImage(btnNext, textColor)
                tintImage(btnPlaylist, textColor)
                btnQuality.setTextColor(textColor)
                tintImage(btnEqualizer, textColor)
                tintImage(btnKeepScreenOn, textColor)
                tintImage(btnLyrics, textColor)
                tintImage(btnTimer, textColor)
                tvQuality.setTextColor(textColor)
                tvEqualizer.setTextColor(textColor)
                tvKeepScreenOn.setTextColor(textColor)
                tvLyricsBtn.setTextColor(textColor)
                timerLabel.setTextColor(textColor)
            }
            // The lyric colors change with the theme, so every row is redrawn.
            holder.lyricsAdapter?.apply {
                normalColor = if (isLightColor) Color.parseColor("#80FFFFFF") else Color.parseColor("#80000000")
                highlightColor = textColor
                notifyDataSetChanged()
            }
            holder.binding.playPauseCard.setCardBackgroundColor(Color.WHITE)
            // The white card gets an icon in the dominant color; a later updatePlayState call
            // replaces this with its grey tint.
            tintImage(holder.binding.btnPlayPause, dominantColor)
        }

        // 设置随机主题
        fun applyRandomTheme(holder: ViewHolder) {
            // Draws an HSL color with saturation in 0.3–0.7 and lightness in 0.4–0.7, so the
            // result is never near black, white or grey.
            val random = Random()
            val hue = random.nextFloat() * 360
            val saturation = 0.3f + random.nextFloat() * 0.4f
            val lightness = 0.4f + random.nextFloat() * 0.3f

            // Standard HSL-to-RGB: for hue 0, saturation 0.5 and lightness 0.5 this gives c=0.5,
            // x=0, m=0.25, hence rgb(191, 63, 63).
            val c = (1 - abs(2 * lightness - 1)) * saturation
            val x = c * (1 - abs((hue / 60) % 2 - 1))
            val m = lightness - c / 2

            val (r, g, b) = when {
                hue < 60 -> Triple(c, x, 0f)
                hue < 120 -> Triple(x, c, 0f)
                hue < 180 -> Triple(0f, c, x)
                hue < 240 -> Triple(0f, x, c)
                hue < 300 -> Triple(x, 0f, c)
                else -> Triple(c, 0f, x)
            }
            val color = Color.rgb(
                ((r + m) * 255).toInt(),
                ((g + m) * 255).toInt(),
                ((b + m) * 255).toInt()
            )

            val darkerColor = darkenColor(color)
            // The 30% darkened copy becomes the gradient top and text-contrast source, and the
            // random color is the bottom; rgb(191, 63, 63) gives a top of rgb(57, 18, 18).
            applyTheme(holder, darkerColor, color)
        }

        // 辅助函数
        fun darkenColor(color: Int): Int {
            val alpha = Color.alpha(color)
            // Scaling by 0.3 keeps channels in 0–255, so the coerceIn calls never change a value.
            val red = (Color.red(color) * 0.3f).toInt()
            val green = (Color.green(color) * 0.3f).toInt()
            val blue = (Color.blue(color) * 0.3f).toInt()
            return Color.argb(alpha, red.coerceIn(0, 255), green.coerceIn(0, 255), blue.coerceIn(0, 255))
        }

        fun formatTime(milliseconds: Long): String {
            // Integer division truncates, so 125999 ms gives "02:05"; minutes are not wrapped into
            // hours.
            val seconds = milliseconds / 1000
            val minutes = seconds / 60
            val remainingSeconds = seconds % 60
            return String.format("%02d:%02d", minutes, remainingSeconds)
        }

        fun tintImage(imageView: ImageView, color: Int) {
            // mutate() gives this view its own drawable state, so other views that use the same
            // resource keep their tint.
            val drawable = imageView.drawable?.mutate()
            drawable?.let {
                DrawableCompat.setTint(it, color)
                imageView.setImageDrawable(drawable)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemSlidePlayerBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: List<Any>) {
        // A "play_state" payload refreshes only the icon, which skips restarting the lyrics load,
        // cover load and progress updater; any other payload falls back to a full bind.
        if (payloads.contains("play_state")) {
            updatePlayState(holder)
        } else {
            onBindViewHolder(holder, position)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Makes the holder reachable from its root view.
        holder.itemView.tag = holder
        val binding = holder.binding

        // 初始化数据
        binding.tvTitle.text = item.bookTitle
        binding.tvArtist.text = item.bookAuthor
        // The three free categories are shown as "戏曲", but the lyrics check below compares the raw
        // category.
        binding.tvCategory.text = if (category in listOf("喜马免费", "懒人免费", "蜻蜓免费")) "戏曲" else category

        // 设置屏幕模式
        when (screenMode) {
            // Only modes 0 and 1 are handled; any other value leaves the icon and label as they
            // were from the previous bind.
            0 -> { binding.btnKeepScreenOn.setImageResource(R.drawable.ic_screen_auto)
                binding.tvKeepScreenOn.text = "关闭常亮"
            }
            1 -> { binding.btnKeepScreenOn.setImageResource(R.drawable.ic_screen_on)
                binding.tvKeepScreenOn.text = "开启常亮"
            }
        }

        // 初始化歌词适配器
        holder.lyricsAdapter = LyricsAdapter(LyricSeekListener(holder, this))
        binding.rvLyrics.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.VERTICAL, false)
        binding.rvLyrics.adapter = holder.lyricsAdapter

        // 加载歌词
        val currentPosition = holder.adapterPosition
        // adapterPosition can be NO_POSITION (-1), so it is range-checked before indexing.
        if (currentPosition >= 0 && currentPosition < items.size) {
            val currentItem = items[currentPosition]

            if (category != "戏曲") {
                val lyricsUrl = currentItem.url
                // Both views stay hidden until the callback decides whether there are lyrics to
                // show.
                binding.progressLyrics.visibility = View.GONE
                binding.rvLyrics.visibility = View.GONE
                var task: LyricsTask? = null
                // Runs on the loader thread and hops to the main thread through the holder's
                // handler before touching views or holder state.
                val lyricsCallback: (List<LyricLine>) -> Unit = { lyrics ->
                    holder.handler.post {
                        // 视图已换绑到别的条目时丢弃这次较早的歌词
                        if (holder.lyricsTask !== task) return@post
                        holder.lyrics = lyrics
                        holder.lyricsAdapter?.apply { lines = lyrics; notifyDataSetChanged() }
                        holder.binding.apply {
                            progressLyrics.visibility = View.GONE
                            // Lyrics appear only when some were found and the holder's lyricsShown
                            // flag is set.
                            if (lyrics.isNotEmpty() && holder.lyricsShown) {
                                rvLyrics.visibility = View.VISIBLE
                            } else {
                                rvLyrics.visibility = View.GONE
                            }
                        }
                    }
                }
                // The task is stored in holder.lyricsTask and in the captured local before the
                // thread starts, so the identity check in the callback sees the same object; a
                // later bind replaces holder.lyricsTask and makes this result stale.
                Thread(LyricsTask(lyricsUrl, lyricsCallback).also { holder.lyricsTask = it; task = it }).start()
            } else {
                binding.progressLyrics.visibility = View.GONE
                binding.rvLyrics.visibility = View.GONE
            }
        }

        // 设置封面(Glide 加载图片)
        Glide.with(holder.itemView.context)
            .asBitmap()
            .load(item.bookCover)
            .placeholder(R.drawable.play_image)
            .listener(ImageLoadListener(position, holder, this@SlidePlayerAdapter))
            .into(binding.ivCover)

        // 设置按钮回调
        binding.apply {
            // ButtonClickListener gets a fixed action code from 0 to 6, while
            // PositionClickListener also gets the position captured at bind time, with code 0 for
            // play/pause, 1 for previous and 2 for next.
            btnBack.setOnClickListener(ButtonClickListener(this@SlidePlayerAdapter, 0))
            btnPlayPause.setOnClickListener(PositionClickListener(this@SlidePlayerAdapter, position, 0))
            btnPrevious.setOnClickListener(PositionClickListener(this@SlidePlayerAdapter, position, 1))
            btnNext.setOnClickListener(PositionClickListener(this@SlidePlayerAdapter, position, 2))
            btnPlaylist.setOnClickListener(ButtonClickListener(this@SlidePlayerAdapter, 1))
            btnQuality.setOnClickListener(ButtonClickListener(this@SlidePlayerAdapter, 2))
            btnEqualizer.setOnClickListener(ButtonClickListener(this@SlidePlayerAdapter, 3))
            btnKeepScreenOn.setOnClickListener(ButtonClickListener(this@SlidePlayerAdapter, 4))
            btnTimer.setOnClickListener(ButtonClickListener(this@SlidePlayerAdapter, 5))
            btnRepeat.setOnClickListener(ButtonClickListener(this@SlidePlayerAdapter, 6))
        }

        // 设置歌词按钮 (仅音乐模式显示)
        val isMusicMode = category == "音乐"
        binding.lyricsButtonContainer.visibility = if (isMusicMode) View.VISIBLE else View.GONE
        // The listener is set even when the button is hidden, and it receives the music-mode flag.
        binding.btnLyrics.setOnClickListener(MusicModeClickListener(isMusicMode, this, holder))

        // 更新播放状态
        updatePlayState(holder)

        // 设置进度条拖动监听
        binding.seekBar.setOnSeekBarChangeListener(SeekListener(holder, this))

        // 启动进度更新任务
        val progressUpdater = holder.progressUpdater
        val handler = holder.handler

        // A rebound holder may still have its earlier runnable queued; removing it first keeps
        // only one updater running per view.
        if (progressUpdater != null) {
            handler.removeCallbacks(progressUpdater)
        }

        // The new updater is posted at once and saved so the next bind can cancel it.
        holder.progressUpdater = ProgressUpdater(holder, this).apply {
            handler.post(this)
        }
    }

    override fun getItemCount(): Int = items.size

    // 封装的 ViewHolder
    class ViewHolder(val binding: ItemSlidePlayerBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Controls whether loaded lyrics are made visible.
         */
        var lyricsShown: Boolean = false
        var lyricsAdapter: LyricsAdapter? = null
        /**
         * Marks the newest lyrics load for this view; callbacks from any other task are ignored.
         */
        var lyricsTask: LyricsTask? = null
        var progressUpdater: ProgressUpdater? = null
        var userSeeking = false
        /**
         * Set only from the lyrics callback and read by highlightLyric; empty makes highlighting a
         * no-op.
         */
        var lyrics: List<LyricLine> = emptyList() // 当前播放歌词集合
        /**
         * Posts to the main thread, so lyrics results and progress updates run on the UI thread.
         */
        val handler = Handler(Looper.getMainLooper())
    }
}
