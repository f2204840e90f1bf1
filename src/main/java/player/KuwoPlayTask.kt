/*
 * Resolves a chapter's stream URL with a blocking request off the main thread, then plays it or
 * shows an error on the UI thread.
 */
package player

import android.widget.Toast
import com.yf.yuji.PlayerActivity
import com.yf.yuji.model.AudioBook
import com.yf.yuji.model.Episode
import n3.PlayerManager

/**
 * 迷你听书：在后台线程获取章节的播放地址，再回到主线程播放
 */
class KuwoPlayTask(val episode: Episode, val activity: PlayerActivity, val book: AudioBook) : Runnable {
    override fun run() {
        val url = kuwoPlayUrl(episode.id)
        activity.runOnUiThread {
            // Anything not starting with http, such as error text or an empty body, counts as a
            // failure.
            if (url.startsWith("http")) {
                activity.binding.tvEpisodeTitle.text = episode.title
                // The resolved URL goes into a copy of the episode; the entry in the chapter list
                // keeps its empty audioUrl.
                PlayerManager.play(book, episode.copy(audioUrl = url))
            } else {
                Toast.makeText(activity, "获取播放地址失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

// 酷我的播放地址（迷你听书的章节、酷我的歌曲），阻塞调用，需在后台线程
fun kuwoPlayUrl(id: String): String =
    PlayerActivity.fetchPageSource("http://antiserver.kuwo.cn/anti.s?type=convert_url&rid=MUSIC_$id&format=mp3&response=url").trim()
