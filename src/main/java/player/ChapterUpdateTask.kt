/*
 * Clears the cache entry for link, then refetches page 0 through getBookDetails using the
 * activity's current book source.
 */
package player

import cache.EpisodeCacheManager
import com.yf.yuji.PlayerActivity

/**
 * 后台更新缓存的章节列表：清除缓存后重新从网络获取，新列表替换显示的章节并写回缓存
 */
class ChapterUpdateTask(val link: String, val activity: PlayerActivity) : Runnable {
    override fun run() {
        EpisodeCacheManager.clearEpisodeList(activity, link)
        activity.getBookDetails(0, activity.bookSource, link)
    }
}
