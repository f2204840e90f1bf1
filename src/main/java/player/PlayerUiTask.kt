/*
 * Posted to the main thread to show a loading state by type; it only sets views and a flag, and
 * hiding the bar happens elsewhere, for example in SniffCountdownTimer.stopSniffing.
 */
package player

import android.view.View
import com.yf.yuji.PlayerActivity
import n3.PlayerManager

/**
 * 主线程界面更新，按编号：
 * 0 开始获取章节，显示进度条；1-4 完结听书、哔哩哔哩、爱听书网、其他网站获取章节，未播放时标题显示提示；
 * 5 开始检测播放，显示进度条
 */
class PlayerUiTask(val type: Int, val activity: PlayerActivity) : Runnable {
    override fun run() {
        when (type) {
            0 -> activity.binding.progressBar.visibility = View.VISIBLE
            // The placeholder is shown only while nothing is loaded, so a reload doesn't cover the
            // current episode's title.
            1, 2, 3, 4 -> if (PlayerManager.currentEpisode == null) activity.binding.tvEpisodeTitle.text = "正在获取章节..."
            5 -> {
                activity.isSniffing = true
                activity.binding.progressBar.visibility = View.VISIBLE
            }
        }
    }
}
