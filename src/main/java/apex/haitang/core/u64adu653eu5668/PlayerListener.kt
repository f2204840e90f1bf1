/*
 * Forwards ExoPlayer events to the playback service and to PlayerManager. Each playing or state
 * change posts a notification rebuild; starting to play starts the service's one-second progress
 * task, and end or idle states stop it. When an item ends it advances the queue through
 * PlayerManager.playNext. On seeks and other position jumps it pushes position and duration right
 * away instead of waiting for the next progress tick.
 */
package apex.haitang.core.u64adu653eu5668

import android.util.Log
import androidx.media3.common.Player
import n3.PlayerManager

class PlayerListener(private val service: Media3u64adu653eu670du52a1) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // 更新通知
        Media3u64adu653eu670du52a1.主线程处理器.post {
            service.更新通知()
        }
        // 如果开始播放，启动进度更新
        if (isPlaying) {
            // 启动进度更新 removes any earlier task first, so repeated play events leave exactly one
            // task running.
            service.启动进度更新()
        }
        // 通知播放管理器
        PlayerManager.onPlayingChanged(isPlaying)
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        // 更新通知
        Media3u64adu653eu670du52a1.主线程处理器.post {
            service.更新通知()
        }
        // 处理播放结束
        if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
            // 停止进度更新
            if (service.进度更新任务 != null) {
                service.进度更新处理器.removeCallbacks(service.进度更新任务!!)
            }
            // 播放结束时清除请求头
            Media3u64adu653eu670du52a1.清除请求头()
            // 自动播放下一曲
            if (playbackState == Player.STATE_ENDED) {
                Log.d("Media3播放服务", "播放结束，准备播放下一曲")
                // Only a natural end advances the queue; stop and error paths that land in idle do
                // not.
                PlayerManager.playNext()
            }
        }
        // 根据播放状态处理缓冲
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                Log.d("Media3播放服务", "开始缓冲")
            }

            Player.STATE_READY -> {
                Log.d("Media3播放服务", "缓冲完成，准备播放")
                // 确保播放器状态一致
                service.播放器?.let { player ->
                    if (!player.isPlaying && player.playWhenReady) {
                        player.play()
                        Log.d("Media3播放服务", "缓冲完成后恢复播放")
                    }
                }
            }
        }
    }
    override fun onIsLoadingChanged(isLoading: Boolean) {
        // 添加调试日志
        Log.d("Media3播放服务", "加载状态变化: $isLoading")
        // 电台不更新加载状态
        if (!"电台".equals(Media3u64adu653eu670du52a1.当前类别)) {
            PlayerManager.setLoadingState(isLoading)
        }

    }
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // 更新播放位置
        service.播放器?.let {
            val currentPosition = it.currentPosition
            val duration = it.duration
            PlayerManager.setPositionMs(currentPosition)
            PlayerManager.setDurationMs(duration)
            // 通知进度监听者
            for (listener in PlayerManager.getProgressListeners()) {
                listener.onProgress(currentPosition, duration)
            }
        }
    }
}
