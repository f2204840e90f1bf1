/*
 * Long-press counterpart of the button handlers, keyed by type: it resets the speed to 1.0 through
 * PlayerManager's player, or zeroes the intro or outro, restores the label's plain text and saves
 * the record.
 */
package player

import android.view.View
import android.widget.Toast
import com.yf.yuji.PlayerActivity
import n3.PlayerManager

/**
 * 长按，按编号：0 恢复正常倍速，1 清除片头，2 清除片尾
 */
class PlayerLongClickListener(val type: Int, val activity: PlayerActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (type) {
            0 -> {
                PlayerManager.player?.设置播放速度(1.0f)
                activity.updateSpeedLabel()
                Toast.makeText(activity, "已恢复正常倍速", Toast.LENGTH_SHORT).show()
            }
            1 -> {
                // Zero turns the skip off, since PlaybackStateListener only acts on positive
                // durations.
                activity.introDuration = 0L
                activity.binding.tvIntroTime.text = "片头"
                activity.savePlayRecord()
                Toast.makeText(activity, "已清除片头", Toast.LENGTH_SHORT).show()
            }
            2 -> {
                activity.outroDuration = 0L
                activity.binding.tvOutroTime.text = "片尾"
                activity.savePlayRecord()
                Toast.makeText(activity, "已清除片尾", Toast.LENGTH_SHORT).show()
            }
        }
        // The long press is always consumed, even for unknown types, so no click fires after it.
        return true
    }
}
