/*
 * Behaviour is fixed by type at construction, and only case 3 reads the argument. Case 0 posts its
 * UI refresh through runOnUiThread, so it works from any calling thread. The speed dialog
 * delegates to ClickAction with codes 3 (faster) and 4 (slower). The timer dialog maps its first
 * four items to minute counts and its last item to cancelling.
 */
package l3

import android.app.AlertDialog
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.yf.yuji.SlidePlayerActivity
import n3.PlayerManager
import n3.SourcePlatform

/**
 * 滑动播放页带参数的回调：0 播放状态变化（参数为 PlayerState），1 倍速按钮，2 定时按钮，3 切换音源
 * （1-3 的参数为被点击的按钮）
 */
class PlayerAction(private val activity: SlidePlayerActivity, private val type: Int) : (Any?) -> Unit {
    override fun invoke(arg: Any?) {
        when (type) {
            0 -> activity.runOnUiThread { activity.notifyPlayStateChanged() }
            1 -> AlertDialog.Builder(activity)
                .setTitle("播放速度")
                .setPositiveButton("加速") { _, _ -> ClickAction(activity, 3).run() }
                .setNegativeButton("减速") { _, _ -> ClickAction(activity, 4).run() }
                .show()
            2 -> {
                val minutes = intArrayOf(15, 30, 60, 90)
                AlertDialog.Builder(activity)
                    .setTitle("定时关闭")
                    .setItems(arrayOf("15分钟", "30分钟", "60分钟", "90分钟", "取消定时")) { _, which ->
                        if (which < minutes.size) activity.startSleepTimer(minutes[which]) else activity.cancelSleepTimer()
                    }
                    .show()
            }
            3 -> {
                // 音源依次切换：喜马拉雅 → 聚书宝 → 听书宝 → 喜马拉雅
                val platform = when (PlayerManager.sourcePlatform) {
                    SourcePlatform.XIMALAYA -> SourcePlatform.JUSHUBAO
                    SourcePlatform.JUSHUBAO -> SourcePlatform.TINGBOOK
                    else -> SourcePlatform.XIMALAYA
                }
                // switchPlatform only sets the field. refreshPlaylist sets it again and fires the
                // item-changed listeners, so the shown lists redraw.
                PlayerManager.switchPlatform(platform)
                PlayerManager.refreshPlaylist(platform)
                (arg as? ImageView)?.let { SlidePlayerActivity.setPlayStateIcon(it, platform) }
                // The toast appears even when the argument is not an ImageView and no icon was
                // updated.
                Toast.makeText(activity, "已切换音源", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
