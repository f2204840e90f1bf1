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
        val url = PlayerActivity.fetchPageSource(
            "http://antiserver.kuwo.cn/anti.s?type=convert_url&rid=MUSIC_${episode.id}&format=mp3&response=url"
        ).trim()
        activity.runOnUiThread {
            if (url.startsWith("http")) {
                activity.binding.tvEpisodeTitle.text = episode.title
                PlayerManager.play(book, episode.copy(audioUrl = url))
            } else {
                Toast.makeText(activity, "获取播放地址失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
