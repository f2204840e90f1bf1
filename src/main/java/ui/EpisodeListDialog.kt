/*
 * Builds the whole view in code inside init: a padded title over a RecyclerView, set once as the
 * dialog's content. Clicks come back through EpisodeAdapter's callback.
 */
package ui

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.yf.yuji.adapter.EpisodeAdapter
import com.yf.yuji.model.Episode

/**
 * 有声书章节列表弹窗：标题为书名，当前章节高亮，点击章节后回调并关闭
 */
class EpisodeListDialog(
    context: Context,
    private val episodes: MutableList<Episode>,
    private val currentEpisodeId: String,
    private val bookTitle: String,
    private val bookCover: String,
    private val bookId: String,
    private val bookSource: String,
    private val onEpisodeClick: (Episode) -> Unit
) : BottomSheetDialog(context) {

    init {
        // 16 dp in pixels, e.g. 48 at density 3, applied on all four sides of the title.
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val title = TextView(context).apply {
            text = bookTitle
            textSize = 16f
            setPadding(padding, padding, padding, padding)
        }
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // The caller's callback runs before dismiss, while the dialog is still showing.
            adapter = EpisodeAdapter(episodes, currentEpisodeId) { episode ->
                onEpisodeClick(episode)
                dismiss()
            }
            // Opens the list at the current episode. An id not in the list gives -1, which is
            // raised to 0, so the list opens at the top.
            scrollToPosition(episodes.indexOfFirst { it.id == currentEpisodeId }.coerceAtLeast(0))
        }
        // Title first, list second, stacked vertically.
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(list)
        })
    }
}
