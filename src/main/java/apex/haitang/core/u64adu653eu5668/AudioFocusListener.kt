/*
 * Pauses the service's player when audio focus is lost and resumes it on regain, but only when the
 * pause came from a transient loss. It reads and writes the service's 播放器, 当前为视频媒体 and 音频焦点暂时丢失
 * fields directly. After each pause or resume it posts 更新通知 to the service's main-looper handler,
 * so the notification's play button matches the player.
 */
package apex.haitang.core.u64adu653eu5668

import android.media.AudioManager
import android.util.Log

class AudioFocusListener(private val service: Media3u64adu653eu670du52a1) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        // For video media nothing is touched here: the player keeps its state and the transient
        // flag is left as it was.
        if (service.当前为视频媒体) {
            // 视频媒体只记录日志
            Log.d("Media3播放服务", "当前为视频媒体，忽略音频焦点变化: $focusChange")
            return
        }
        Log.d("Media3播放服务", "音频焦点变化: $focusChange")
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                // 永久失去焦点，暂停播放
                Log.d("Media3播放服务", "音频焦点永久丢失，停止播放")
                if (service.播放器 != null && service.播放器!!.isPlaying) {
                    service.播放器!!.pause()
                    Media3u64adu653eu670du52a1.主线程处理器.post {
                        service.更新通知()
                    }
                }
                // Cleared even when nothing was playing, so an AUDIOFOCUS_GAIN that follows a
                // permanent loss never restarts playback.
                service.音频焦点暂时丢失 = false
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // 暂时失去焦点，暂停播放
                Log.d("Media3播放服务", "音频焦点暂时丢失，暂停播放")
                if (service.播放器 != null && service.播放器!!.isPlaying) {
                    service.播放器!!.pause()
                    // Set only when this handler paused a player that was actually playing; a
                    // player the user had already paused leaves the flag false, so the GAIN branch
                    // will not start it.
                    service.音频焦点暂时丢失 = true
                    Media3u64adu653eu670du52a1.主线程处理器.post {
                        service.更新通知()
                    }
                }
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // 暂时失去焦点（可降低音量），暂停播放
                Log.d("Media3播放服务", "音频焦点暂时丢失（可降低音量）")
                if (service.播放器 != null && service.播放器!!.isPlaying) {
                    // The duck case is handled like a transient loss: playback is paused, not
                    // lowered in volume.
                    service.播放器!!.pause()
                    service.音频焦点暂时丢失 = true
                    Media3u64adu653eu670du52a1.主线程处理器.post {
                        service.更新通知()
                    }
                }
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                // 获得焦点，恢复播放
                Log.d("Media3播放服务", "音频焦点获取，启动播放")
                // Focus gain resumes only a player that a transient focus loss paused.
                if (service.音频焦点暂时丢失 && service.播放器 != null && !service.播放器!!.isPlaying) {
                    service.播放器!!.play()
                    // Cleared after resuming, so a second GAIN callback in a row does nothing.
                    service.音频焦点暂时丢失 = false
                    Media3u64adu653eu670du52a1.主线程处理器.post {
                        service.更新通知()
                    }
                }
            }
        }
    }
}
