/*
 * Handles every player-screen button through one class keyed by type, so each view gets its own
 * instance with the matching number. Most branches act on PlayerManager or on PlayerActivity
 * fields and then refresh the label or icon they change. The intro, outro and favorite branches
 * also persist the change through savePlayRecord. Dialog branches act only when an item is picked
 * and index the companion arrays with the picked position, which keeps each label aligned with its
 * value.
 */
package player

import android.content.Intent
import android.media.audiofx.LoudnessEnhancer
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import cache.EpisodeCacheManager
import com.yf.yuji.AudioBookSearchActivity
import com.yf.yuji.PlayerActivity
import com.yf.yuji.PlayerActivity.Companion.formatMillis
import l3.PlaylistFetcher
import n3.PlayerManager
import q3.AppPrefs

/**
 * 播放页按钮，按编号：0 播放/暂停，1 章节列表，2 刷新章节，3 倍速，4 下载，6 换源，7 音量增益，
 * 8 定时关闭，9 设置片头，10 设置片尾，11 收藏，12 上一集
 */
class PlayerClickListener(val type: Int, val activity: PlayerActivity) : View.OnClickListener {
    /**
     * Shared by all instances, so there is only one loudness slot for the whole screen.
     */
    companion object {
        val speeds = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)
        val timerMinutes = intArrayOf(15, 30, 60, 90)
        /**
         * Values are millibels, the unit LoudnessEnhancer.setTargetGain takes; the label divides
         * by 100, so 300 reads +3dB.
         */
        val gains = intArrayOf(0, 300, 600, 900)

        // 音量增益效果，随播放器的音频会话
        var loudness: LoudnessEnhancer? = null
    }

    override fun onClick(v: View) {
        when (type) {
            0 -> {
                // With nothing loaded, the button starts the default episode instead of toggling.
                if (PlayerManager.currentEpisode == null) {
                    activity.setDefaultEpisode()
                } else {
                    PlayerManager.togglePlayPause()
                }
                activity.updatePlayPauseIcon(PlayerManager.isPlaying())
            }
            1 -> {
                if (PlayerManager.episodes.isEmpty()) {
                    Toast.makeText(activity, "章节列表为空", Toast.LENGTH_SHORT).show()
                    return
                }
                activity.playlistDialog = PlaylistFetcher(activity).also { it.show() }
            }
            2 -> {
                Toast.makeText(activity, "正在刷新章节", Toast.LENGTH_SHORT).show()
                // The cache is cleared and the page counter reset before the reload, so
                // getBookDetails starts again from page 0 without the cached list.
                EpisodeCacheManager.clearEpisodeList(activity, activity.bookId)
                activity.loadedPages = 0
                activity.getBookDetails(0, activity.bookSource, activity.bookId)
            }
            3 -> AlertDialog.Builder(activity)
                .setTitle("播放速度")
                .setItems(speeds.map { "${it}x" }.toTypedArray()) { _, which ->
                    PlayerManager.player?.设置播放速度(speeds[which])
                    activity.updateSpeedLabel()
                }
                .show()
            4 -> {
                if (activity.isDownloading) {
                    Toast.makeText(activity, "正在下载中", Toast.LENGTH_SHORT).show()
                    return
                }
                // 卡密（会员）用户免积分下载，其他用户每次下载消耗1积分
                val vipExpTime = AppPrefs.vipExpTime.toLongOrNull() ?: 0L
                // A user counts as VIP if vipExpTime is exactly the string 9999999999 or a Unix
                // time in seconds that is later than now; a value that can't be parsed counts as
                // 0, which means expired.
                val isVip = AppPrefs.vipExpTime == "9999999999" || vipExpTime > System.currentTimeMillis() / 1000
                val points = AppPrefs.points.toIntOrNull() ?: 0
                if (!isVip && points < 1) {
                    activity.showInsufficientPointsDialog()
                    return
                }
                // The point is taken before startDownload is called.
                if (!isVip) AppPrefs.points = (points - 1).toString()
                activity.startDownload()
            }
            6 -> activity.startActivity(
                Intent(activity, AudioBookSearchActivity::class.java)
                    .putExtra("search_query", activity.binding.tvBookTitle.text.toString())
            )
            7 -> AlertDialog.Builder(activity)
                .setTitle("音量增益")
                .setItems(gains.map { if (it == 0) "关闭" else "+${it / 100}dB" }.toTypedArray()) { _, which ->
                    try {
                        // Any earlier enhancer is released first, so picking the off item (gain 0)
                        // simply removes it.
                        loudness?.release()
                        loudness = null
                        // 0 is also the fallback when there is no player, and in that case no
                        // enhancer is created.
                        val sessionId = PlayerManager.player?.获取播放器()?.audioSessionId ?: 0
                        if (gains[which] > 0 && sessionId != 0) {
                            loudness = LoudnessEnhancer(sessionId).apply {
                                setTargetGain(gains[which])
                                enabled = true
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("PlayerActivity", "设置音量增益失败: ${e.message}")
                    }
                }
                .show()
            8 -> AlertDialog.Builder(activity)
                .setTitle("定时关闭")
                .setItems((timerMinutes.map { "${it}分钟" } + "取消定时").toTypedArray()) { _, which ->
                    if (which < timerMinutes.size) {
                        PlayerManager.player?.设置定时关闭(timerMinutes[which])
                        Toast.makeText(activity, "已设置${timerMinutes[which]}分钟定时关闭", Toast.LENGTH_SHORT).show()
                    } else {
                        PlayerManager.player?.取消定时关闭()
                        Toast.makeText(activity, "已取消定时关闭", Toast.LENGTH_SHORT).show()
                    }
                }
                .show()
            9 -> {
                // 片头时长为当前播放位置
                activity.introDuration = PlayerManager.currentPosition
                activity.binding.tvIntroTime.text = "片头 ${formatMillis(activity.introDuration)}"
                activity.savePlayRecord()
                Toast.makeText(activity, "已设置片头 ${formatMillis(activity.introDuration)}", Toast.LENGTH_SHORT).show()
            }
            10 -> {
                // 片尾时长为当前位置到结尾的剩余时长
                val duration = activity.binding.seekBar.max.toLong()
                activity.outroDuration = (duration - PlayerManager.currentPosition).coerceAtLeast(0L)
                activity.binding.tvOutroTime.text = "片尾 ${formatMillis(activity.outroDuration)}"
                activity.savePlayRecord()
                Toast.makeText(activity, "已设置片尾 ${formatMillis(activity.outroDuration)}", Toast.LENGTH_SHORT).show()
            }
            11 -> {
                activity.isFavorite = !activity.isFavorite
                activity.updateFavoriteIcon()
                activity.savePlayRecord()
                Toast.makeText(activity, if (activity.isFavorite) "已收藏" else "已取消收藏", Toast.LENGTH_SHORT).show()
            }
            // -1 selects the previous episode.
            12 -> activity.playAdjacent(-1)
        }
    }
}
