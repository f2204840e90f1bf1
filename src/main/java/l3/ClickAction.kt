package l3

import android.widget.Toast
import com.yf.yuji.SlidePlayerActivity
import n3.PlayerManager

/**
 * 滑动播放页无参数的动作：0 播放/暂停，1 收藏当前歌曲，2 下一首，3 加速，4 减速，8 定时关闭的每秒倒计时
 */
class ClickAction(private val activity: SlidePlayerActivity, private val type: Int) : Runnable, () -> Unit {
    override fun invoke() = run()

    override fun run() {
        when (type) {
            0 -> PlayerManager.togglePlayPause()
            1 -> {
                val item = PlayerManager.playList.getOrNull(PlayerManager.currentIndex)
                if (item != null) {
                    PlayerManager.favoriteItem(activity, item, PlayerManager.currentBook, null)
                    Toast.makeText(activity, "已收藏: ${item.title}", Toast.LENGTH_SHORT).show()
                }
            }
            2 -> PlayerManager.playNext()
            3, 4 -> PlayerManager.player?.let { service ->
                // 每次调整 0.25 倍，范围 0.5 - 3.0
                val step = if (type == 3) 0.25f else -0.25f
                val speed = (service.获取播放速度() + step).coerceIn(0.5f, 3.0f)
                service.设置播放速度(speed)
                Toast.makeText(activity, "播放速度: ${speed}x", Toast.LENGTH_SHORT).show()
            }
            8 -> {
                if (activity.sleepTimerRemaining > 0) {
                    activity.updateSleepTimerLabels()
                    activity.sleepTimerRemaining--
                    activity.handler.postDelayed(this, 1000)
                } else {
                    // 时间到，暂停播放
                    PlayerManager.setPlaying(false)
                    activity.cancelSleepTimer()
                }
            }
        }
    }
}
