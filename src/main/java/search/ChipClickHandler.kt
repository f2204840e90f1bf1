/*
 * Routes a click on a search-screen item to the activity by the kind fixed at construction. The
 * item's type must match the kind, or the cast throws ClassCastException. Every branch touches
 * views or adapters, so invoke must run on the main thread.
 */
package search

import com.yf.yuji.AudioBookSearchActivity
import com.yf.yuji.PlayerActivity
import com.yf.yuji.model.AudioBook

/**
 * Clicks in AudioBookSearchActivity: 0 a history or hot chip searches its keyword again; 1 a result
 * opens PlayerActivity for that book; 2 a source in the list is selected and the results scroll to
 * its first book.
 */
class ChipClickHandler(val activity: AudioBookSearchActivity, val kind: Int) : (Any) -> Unit {
    override fun invoke(item: Any) {
        when (kind) {
            0 -> {
                val keyword = item as String
                activity.binding.etSearch.setText(keyword)
                // Puts the cursor after the last character, e.g. at 2 for a two-character keyword,
                // so further typing appends.
                activity.binding.etSearch.setSelection(keyword.length)
                activity.search(keyword)
            }
            1 -> {
                activity.startActivity(PlayerActivity.intentFor(activity, item as AudioBook))
            }
            2 -> {
                val group = item as SearchResultGroup
                // Identity comparison leaves exactly the clicked group selected, even if two
                // groups share a name. The full refresh redraws both the old and the new
                // selection.
                activity.sources.forEach { it.isSelected = it === group }
                activity.sourceAdapter.notifyDataSetChanged()
                // Finds the first book from that source. With book sources A, A, B, clicking B
                // scrolls to 2; a source with no books gives -1 and no scroll.
                val first = activity.audioBooks.indexOfFirst { it.source == group.name }
                if (first >= 0) activity.binding.rvSearchResult.scrollToPosition(first)
            }
        }
    }
}
