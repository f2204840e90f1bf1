/*
 * Appends the book and then reports its index, e.g. position 9 when the list grows to 10, so the
 * adapter draws only the new row. Because it touches the adapter, it must run on the main thread.
 */
package search

import com.yf.yuji.AudioBookSearchActivity
import com.yf.yuji.model.AudioBook

/** 在主线程把一本搜到的书加入结果列表；source 为解析它的来源编号。 */
class SearchResultRunnable(val activity: AudioBookSearchActivity, val book: AudioBook, val source: Int) : Runnable {
    override fun run() {
        activity.audioBooks.add(book)
        activity.audioBookAdapter.notifyItemInserted(activity.audioBooks.size - 1)
    }
}
