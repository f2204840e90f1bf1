/*
 * Only type 2 reacts, and only to play-state changes. The other PlaybackListener callbacks keep
 * their empty defaults, and the refresh is posted to the UI thread.
 */
package l3

import com.yf.yuji.SlidePlayerActivity
import n3.PlayerManager

/**
 * 播放进度与状态监听：2 滑动播放页（播放状态变化时刷新播放按钮）
 */
class ProgressListener(private val activity: SlidePlayerActivity, private val type: Int) : PlayerManager.PlaybackListener {
    override fun onPlayingChanged(isPlaying: Boolean) {
        if (type == 2) activity.runOnUiThread { activity.notifyPlayStateChanged() }
    }
}
