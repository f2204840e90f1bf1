/*
 * Maps button codes to player actions. Code 0 requires the view's context to be a PlayerActivity.
 */
package player

import android.view.View
import android.widget.Toast
import com.yf.yuji.PlayerActivity
import n3.PlayerManager

/**
 * 播放控制按钮，按编号：0 下一集，1 后退15秒，2 快进15秒
 */
class PlaybackClickListener(val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> (v.context as PlayerActivity).playAdjacent(1)
            // Clamped at 0, so rewinding near the start goes to the beginning. Fast-forward is not
            // clamped here.
            1 -> PlayerManager.seekTo((PlayerManager.currentPosition - 15000L).coerceAtLeast(0L))
            2 -> PlayerManager.seekTo(PlayerManager.currentPosition + 15000L)
        }
    }
}

// 播放章节列表中当前章节的前一集（-1）或后一集（1）
fun PlayerActivity.playAdjacent(step: Int) {
    val playlist = PlayerManager.episodes.toList()
    // indexOfFirst gives -1 when currentEpisodeId is not in the list. Step 1 then plays the first
    // episode, and step -1 shows the first-episode toast.
    val index = playlist.indexOfFirst { it.id == currentEpisodeId } + step
    if (index < 0 || index >= playlist.size) {
        Toast.makeText(this, if (step < 0) "已经是第一集" else "已经是最后一集", Toast.LENGTH_SHORT).show()
        return
    }
    playEpisode(playlist[index])
}
