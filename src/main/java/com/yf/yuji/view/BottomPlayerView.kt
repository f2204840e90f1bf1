/*
 * A FrameLayout that inflates layout_bottom_player into itself and starts hidden. It forwards taps
 * on the play/pause and next buttons to lambdas the caller registers. Setting playing swaps the
 * play/pause icon; nothing in this class makes the view visible, so callers must set its
 * visibility themselves.
 */
package com.yf.yuji.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.yf.yuji.R
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.Episode

class BottomPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
    // defStyleAttr作为第三个参数，用于从主题中获取默认样式
) : FrameLayout(context, attrs, defStyleAttr) {

    private val playPauseButton: ImageView

    /**
     * Setting this only changes the drawable; it calls no listener.
     */
    var playing: Boolean = false
        set(value) {
            field = value
            // playPauseButton is assigned in init, so playing must not be set before init has run.
            playPauseButton.setImageResource(
                if (value) R.drawable.ic_pause
                else R.drawable.ic_play
            )
        }

    // 当前播放信息
    val currentBook: AudioBook? = null
    val currentEpisode: Episode? = null

    // 播放/暂停事件的回调
    private var onPlayPauseClickListener: (() -> Unit)? = null

    // 下一曲事件的回调
    private var onNextClickListener: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(
            R.layout.layout_bottom_player, this, true
            // 设置为true时会在inflate过程中自动将布局添加到this中
        )
        val ivBookCover: ImageView = findViewById(R.id.ivBookCover)
        val tvBookTitle: TextView = findViewById(R.id.tvBookTitle)
        val tvEpisodeTitle: TextView = findViewById(R.id.tvEpisodeTitle)
        // Kept as a field because the playing setter needs it. The other views are local to init.
        playPauseButton = findViewById(R.id.ivPlayPause)
        val ivNext: ImageView = findViewById(R.id.ivNext)
        val cardBottomPlayer: CardView = findViewById(R.id.cardBottomPlayer)

        // 初始隐藏
        visibility = View.GONE

        // 设置点击监听器
        playPauseButton.setOnClickListener {
            // Taps made before a listener is registered do nothing, because of the safe call.
            onPlayPauseClickListener?.invoke()
        }

        ivNext.setOnClickListener {
            onNextClickListener?.invoke()
        }

        cardBottomPlayer.setOnClickListener {
        }
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    fun setOnNextClickListener(listener: () -> Unit) {
        onNextClickListener = listener
    }

    fun setOnPlayPauseClickListener(listener: () -> Unit) {
        onPlayPauseClickListener = listener
    }
}
