/*
 * Adds before notifying, so the adapter sees the new last index: a list of 3 becomes 4, and
 * position 3 is announced.
 */
package search

import com.yf.yuji.AudioBookSearchActivity

/** 在主线程把一个来源的结果组加入资源列表；source 为 handleResponse 给出的来源编号。 */
class ResultPostRunnable(val activity: AudioBookSearchActivity, val group: SearchResultGroup, val source: Int) : Runnable {
    override fun run() {
        activity.sources.add(group)
        activity.sourceAdapter.notifyItemInserted(activity.sources.size - 1)
    }
}
