/*
 * Shares holder.userSeeking with ProgressUpdater. The flag stays on for the whole drag so polling
 * leaves the bar alone, and it is cleared before the seek.
 */
package com.yf.yuji.adapter

import android.widget.SeekBar
import n3.PlayerManager

/**
 * 进度条拖动：拖动时只更新时间文字，松手后跳转
 */
class SeekListener(
    private val holder: SlidePlayerAdapter.ViewHolder,
    private val adapter: SlidePlayerAdapter
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) holder.binding.tvCurrentTime.text = SlidePlayerAdapter.formatTime(progress.toLong())
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        holder.userSeeking = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        holder.userSeeking = false
        PlayerManager.seekTo(seekBar.progress.toLong())
        // Highlights the lyric for the new position at once instead of waiting for the next poll.
        SlidePlayerAdapter.highlightLyric(adapter, holder, seekBar.progress.toLong())
    }
}
