/*
 * Keeps the dialog's adapter so refresh can later swap in PlayerManager's current episodes.
 * refresh does nothing until show has created the adapter. The context must be a PlayerActivity,
 * because both methods cast it.
 */
package l3

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.yf.yuji.PlayerActivity
import com.yf.yuji.PlaylistScrollListener
import com.yf.yuji.adapter.EpisodeAdapter
import n3.PlayerManager

/**
 * 播放页的章节列表对话框：点击章节播放，滑到底部时由 PlaylistScrollListener 加载更多章节，
 * 加载后 refresh 刷新列表
 */
class PlaylistFetcher(val context: Context) {
    var adapter: EpisodeAdapter? = null

    fun show() {
        val activity = context as PlayerActivity
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val dialog = AlertDialog.Builder(context)
            .setTitle("章节列表")
            .setView(recyclerView)
            .setNegativeButton("关闭", null)
            .create()
        // This is a snapshot, so later changes to PlayerManager.episodes reach the adapter only
        // through refresh.
        val playlist = PlayerManager.episodes.toList()
        adapter = EpisodeAdapter(playlist, activity.currentEpisodeId) { episode ->
            activity.playEpisode(episode)
            // The dialog captured here already exists, because create runs before the adapter is
            // built.
            dialog.dismiss()
        }
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(PlaylistScrollListener(this))
        // If the current episode is not in the list, indexOfFirst gives -1, which is clamped to 0
        // so the list opens at its top.
        recyclerView.scrollToPosition(playlist.indexOfFirst { it.id == activity.currentEpisodeId }.coerceAtLeast(0))
        dialog.show()
    }

    fun refresh() {
        val adapter = adapter ?: return
        adapter.episodes = PlayerManager.episodes.toList()
        adapter.playingId = (context as PlayerActivity).currentEpisodeId
        // The whole list is redrawn, because both the items and the highlighted id may have
        // changed.
        adapter.notifyDataSetChanged()
    }
}
