/*
 * Touches views, so it must run on the main thread. The episodes list must be non-empty, because
 * the title falls back to episodes[0] when nothing is playing.
 */
package player

import android.view.View
import com.yf.yuji.PlayerActivity
import com.yf.yuji.model.Episode
import n3.PlayerManager

/**
 * 显示缓存的章节列表并播放默认章节（主线程）
 */
class CachedEpisodesTask(val episodes: List<Episode>, val activity: PlayerActivity) : Runnable {
    override fun run() {
        PlayerManager.clearPlaylist()
        PlayerManager.episodes.addAll(episodes)
        activity.binding.progressBar.visibility = View.GONE
        activity.binding.tvEpisodeTitle.text = PlayerManager.currentEpisode?.title ?: episodes[0].title
        activity.setDefaultEpisode()
    }
}
