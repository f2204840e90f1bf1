/*
 * One task per page runs on the shared executor and stores its episodes under its own index in the
 * concurrent map. The shared counter decides which task finishes last. Only that task shuts down
 * the executor and, on the UI thread, merges the pages by index, so the order in which tasks
 * complete doesn't change the episode order.
 */
package player

import com.yf.yuji.PlayerActivity
import com.yf.yuji.model.Episode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

/**
 * 获取一个播放列表页的章节，存入 results[index]；最后一个完成的任务关闭线程池并在主线程按序合并
 */
class PlaylistFetchTask(
    val index: Int,
    val url: String,
    val activity: PlayerActivity,
    val results: ConcurrentHashMap<Int, List<Episode>>,
    val completed: AtomicInteger,
    val total: Int,
    val executor: ExecutorService
) : Runnable {
    override fun run() {
        results[index] = parseHtmlChapters(PlayerActivity.fetchPageSource(url), url, activity.bookId)
        // incrementAndGet is atomic, so exactly one task sees total; if parsing throws in any
        // task, the count never reaches total and no merge runs.
        if (completed.incrementAndGet() == total) {
            executor.shutdown()
            activity.runOnUiThread {
                activity.loadingDialog?.dismiss()
                activity.loadingDialog = null
                activity.loadedPages++
                activity.mergePlaylistsInOrder(results)
                activity.playlistDialog?.refresh()
            }
        }
    }
}
