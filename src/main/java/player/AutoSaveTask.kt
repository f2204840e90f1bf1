/*
 * Runnable that only calls savePlayRecord, so saving can be scheduled as a task.
 */
package player

import com.yf.yuji.PlayerActivity

/**
 * 自动保存播放记录
 */
class AutoSaveTask(val activity: PlayerActivity) : Runnable {
    override fun run() {
        activity.savePlayRecord()
    }
}
