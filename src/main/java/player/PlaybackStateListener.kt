/*
 * Relays player progress and play-state callbacks to the player screen, but only for listener type
 * 1 and only while the activity is alive, and runs each update on the UI thread. update first
 * refreshes the views, then makes at most one jump per tick in this priority order: a pending
 * resume position, then the intro skip, then moving to the next episode.
 */
package player

import com.yf.yuji.PlayerActivity
import n3.PlayerManager

/**
 * 播放进度监听，按编号：1 播放页——更新进度条、时间、播放按钮和章节标题；
 * 开始播放后恢复播放记录的进度、跳过片头，到片尾时播放下一集
 */
class PlaybackStateListener(val activity: PlayerActivity, val type: Int) : PlayerManager.PlaybackListener {
    // 已跳过片头的章节，拖回片头时不再跳过
    var introSkippedFor: String? = null

    override fun onProgress(position: Long, duration: Long) {
        // 已关闭的播放页不再响应，以免与新打开的播放页重复切换下一集
        if (type != 1 || activity.isDestroyed) return
        activity.runOnUiThread { update(position, duration) }
    }

    override fun onPlayingChanged(isPlaying: Boolean) {
        if (type == 1 && !activity.isDestroyed) activity.runOnUiThread { activity.updatePlayPauseIcon(isPlaying) }
    }

    fun update(position: Long, duration: Long) {
        val binding = activity.binding
        // With no current episode nothing is refreshed, not even the times.
        val episode = PlayerManager.currentEpisode ?: return
        if (duration > 0) {
            binding.seekBar.max = duration.toInt()
            binding.tvTotalTime.text = PlayerActivity.formatMillis(duration)
        }
        // Skipped while the thumb is held, so the bar doesn't jump back under the finger;
        // SeekBarListener seeks when it is released.
        if (!binding.seekBar.isPressed) binding.seekBar.progress = position.toInt()
        binding.tvCurrentTime.text = PlayerActivity.formatMillis(position)
        binding.tvEpisodeTitle.text = episode.title
        activity.currentEpisodeId = episode.id
        activity.updatePlayPauseIcon(PlayerManager.isPlaying())
        // An unknown duration (zero or less) stops here, because the outro check needs duration
        // minus outroDuration.
        if (duration <= 0) return
        // 恢复播放记录的进度
        val resume = activity.resumeProgress
        if (resume != null) {
            // Cleared first so the resume applies only once; marking the intro as skipped keeps a
            // resume point inside the intro, e.g. resume 20000 with intro 60000 stays at 20000.
            activity.resumeProgress = null
            introSkippedFor = episode.id
            if (resume > position) PlayerManager.seekTo(resume)
            return
        }
        // 跳过片头
        if (activity.introDuration > 0 && position < activity.introDuration && introSkippedFor != episode.id) {
            introSkippedFor = episode.id
            PlayerManager.seekTo(activity.introDuration)
            return
        }
        // 到片尾时播放下一集
        if (activity.outroDuration > 0 && position >= duration - activity.outroDuration && !activity.isPlayingNextEpisode) {
            activity.isPlayingNextEpisode = true
            activity.playAdjacent(1)
        }
    }
}
