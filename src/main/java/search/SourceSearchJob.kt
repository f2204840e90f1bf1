/*
 * Rewrites the stored history before the UI reload, so loadSearchHistory reads the new order.
 */
package search

import android.content.Context
import com.yf.yuji.AudioBookSearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/**
 * Records a searched keyword at the front of the "|"-joined 有声书 history (once), then shows the
 * history chips again. completion is the caller's continuation slot and is unused.
 */
class SourceSearchJob(val query: String, val activity: AudioBookSearchActivity, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        // Splitting an empty history yields one empty string, which is dropped here, as is any
        // earlier copy of the query. For example, "鬼吹灯|三国" searched with "三国" leaves ["鬼吹灯"].
        val old = prefs.getString("search_history_有声书", "").orEmpty().split("|").filter { it.isNotEmpty() && it != query }
        // The query goes first, giving "三国|鬼吹灯". commit writes synchronously, so the stored value
        // is in place before the main-thread reload below.
        prefs.edit().putString("search_history_有声书", (listOf(query) + old).joinToString("|")).commit()
        withContext(Dispatchers.Main) {
            activity.binding.cgSearchHistory.removeAllViews()
            activity.loadSearchHistory()
        }
    }
}
