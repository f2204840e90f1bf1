/*
 * lyricsShown flips on every click, but the lyric list appears only when lyrics exist. With no
 * lyrics, the cover stays visible while the button label still switches to 封面.
 */
package m3

import android.view.View
import com.yf.yuji.adapter.SlidePlayerAdapter

/**
 * 歌词按钮（仅音乐模式）：在封面与歌词之间切换
 */
class MusicModeClickListener(
    private val isMusicMode: Boolean,
    private val adapter: SlidePlayerAdapter,
    private val holder: SlidePlayerAdapter.ViewHolder
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!isMusicMode) return
        holder.lyricsShown = !holder.lyricsShown
        val show = holder.lyricsShown && holder.lyrics.isNotEmpty()
        holder.binding.rvLyrics.visibility = if (show) View.VISIBLE else View.GONE
        // The cover is made INVISIBLE rather than GONE, so it keeps its layout space while the
        // lyrics are showing.
        holder.binding.ivCover.visibility = if (show) View.INVISIBLE else View.VISIBLE
        holder.binding.tvLyricsBtn.text = if (holder.lyricsShown) "封面" else "歌词"
    }
}
