/*
 * Tapping a lyric line seeks the player to that line's start time, then highlights the lyric at
 * that same time within the tapped page's holder.
 */
package l3

import com.yf.yuji.adapter.SlidePlayerAdapter
import n3.LyricLine
import n3.PlayerManager

/**
 * 点击歌词行：跳转到该行的时间并高亮该行
 */
class LyricSeekListener(
    private val holder: SlidePlayerAdapter.ViewHolder,
    private val adapter: SlidePlayerAdapter
) : (Int, LyricLine) -> Unit {
    override fun invoke(index: Int, line: LyricLine) {
        PlayerManager.seekTo(line.time)
        SlidePlayerAdapter.highlightLyric(adapter, holder, line.time)
    }
}
