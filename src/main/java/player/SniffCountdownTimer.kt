/*
 * Counts down 30 s in 1 s ticks and increments activity.timerTicks on each tick. Playback that
 * starts ends the timer early through cancel; either way, stopSniffing clears isSniffing, hides
 * the bar and syncs the play icon.
 */
package player

import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import com.yf.yuji.PlayerActivity
import n3.PlayerManager

/**
 * 循环检测：每秒检查一次是否已开始播放，开始后停止检测；30秒仍未播放时提示加载超时
 */
class SniffCountdownTimer(val activity: PlayerActivity) : CountDownTimer(30000L, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
        activity.timerTicks++
        if (PlayerManager.isPlaying()) {
            cancel()
            stopSniffing()
        }
    }

    override fun onFinish() {
        stopSniffing()
        // The toast appears only if playback still hasn't started when time runs out.
        if (!PlayerManager.isPlaying()) {
            Toast.makeText(activity, "加载超时，请重试或换源", Toast.LENGTH_SHORT).show()
        }
    }

    fun stopSniffing() {
        activity.isSniffing = false
        activity.binding.progressBar.visibility = View.GONE
        activity.updatePlayPauseIcon(PlayerManager.isPlaying())
    }
}
