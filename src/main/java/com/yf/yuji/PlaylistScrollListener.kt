/*
 * Triggers paging when a RecyclerView is scrolled downward near its end: once the last visible
 * position is within three of the item count, it asks the owner's PlayerActivity context for more
 * chapters, and it does nothing for any other context.
 */
package com.yf.yuji

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import l3.PlaylistFetcher

class PlaylistScrollListener(val owner: PlaylistFetcher) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // 获取最后可见的 item 位置和总 item 数
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        val totalItemCount = layoutManager.itemCount

        // 当向下滑动到最后 3 项时，加载下一页
        if (lastVisibleItem >= totalItemCount - 3 && dy > 0) {
            // 调用加载更多方法
            when (val ctx = owner.context) {
                is PlayerActivity -> ctx.loadMoreChapters(null)
            }
        }
    }

}
