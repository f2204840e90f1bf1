/*
 * Reposts itself on holder.handler. The holder's progressUpdater field names the live instance, so
 * putting a new one there makes the old loop end at its next run.
 */
package com.yf.yuji.adapter

import android.app.Activity
import n3.PlayerManager

/**
 * 每 500 毫秒刷新正在播放那一页的进度条、时间和歌词高亮；被新的任务替换或页面关闭后停止
 */
class ProgressUpdater(
    private val holder: SlidePlayerAdapter.ViewHolder,
    private val adapter: SlidePlayerAdapter
) : Runnable {
    override fun run() {
        if (holder.progressUpdater !== this || (holder.itemView.context as? Activity)?.isDestroyed == true) return
        val page = holder.bindingAdapterPosition
        // 单曲模式（播放列表为空）时唯一的一页就是正在播放的
        val playing = PlayerManager.playList.isEmpty() || page == PlayerManager.currentIndex
        // userSeeking is set by SeekListener during a drag and keeps the poll from moving the bar
        // under the user's finger.
        if (playing && !holder.userSeeking) {
            val position = PlayerManager.currentPosition
            // With no player this gives 0, and a negative duration is clamped to 0.
            val duration = (PlayerManager.player?.获取播放器()?.duration ?: 0L).coerceAtLeast(0L)
            holder.binding.seekBar.max = duration.toInt()
            holder.binding.seekBar.progress = position.toInt()
            holder.binding.tvCurrentTime.text = SlidePlayerAdapter.formatTime(position)
            holder.binding.tvTotalTime.text = SlidePlayerAdapter.formatTime(duration)
            SlidePlayerAdapter.highlightLyric(adapter, holder, position)
        }
        holder.handler.postDelayed(this, 500)
    }
}
