/*
 * Seeks PlayerManager only when the user lets go of the bar, and treats its progress as
 * milliseconds because PlaybackStateListener sets max to the duration.
 */
package player

import android.widget.SeekBar
import n3.PlayerManager

/**
 * 进度条拖动，按编号：0 松手后跳转到拖动位置（毫秒）
 */
class SeekBarListener(val type: Int) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        when (type) {
            0 -> PlayerManager.seekTo(seekBar.progress.toLong())
        }
    }
}
