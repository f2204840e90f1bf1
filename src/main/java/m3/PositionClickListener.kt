/*
 * Each pager page gets listeners bound to its own position. After the action, it climbs the view
 * parents to the enclosing ViewPager2 and moves that pager to PlayerManager.currentIndex, as long
 * as that index is a valid page.
 */
package m3

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.yf.yuji.adapter.SlidePlayerAdapter
import n3.PlayerManager

/**
 * 某一页的播放控制：0 播放/暂停，1 上一首，2 下一首；切歌后翻到正在播放的那一页
 */
class PositionClickListener(
    private val adapter: SlidePlayerAdapter,
    private val position: Int,
    private val type: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> {
                // 这一页不是正在播放的歌曲时先切到它
                if (position < PlayerManager.playList.size && position != PlayerManager.currentIndex) {
                    PlayerManager.selectIndex(position)
                } else {
                    adapter.onPlayPauseClick.run()
                }
            }
            1 -> adapter.onPrevClick()
            2 -> adapter.onNextClick.run()
        }
        var parent = v.parent
        while (parent != null && parent !is ViewPager2) parent = parent.parent
        val index = PlayerManager.currentIndex
        // If no ViewPager2 encloses the view, or currentIndex is -1, the pager does not move.
        if (parent is ViewPager2 && index in adapter.items.indices) parent.currentItem = index
    }
}
