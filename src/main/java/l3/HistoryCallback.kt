package l3

import android.content.Context
import android.content.Intent
import com.yf.yuji.MainActivity
import com.yf.yuji.SearchActivity

/**
 * Hands a keyword of the given search type to MainActivity (extras "search_type" and "keyword",
 * read by handleSearchIntent) and closes the search screen. Mode 0 (a typed keyword, a history or
 * hot chip) first records it at the front of that type's "|"-joined history; mode 1 (a preset
 * 戏曲 type) records nothing.
 */
class HistoryCallback(val activity: SearchActivity, val type: String, val mode: Int) : (String) -> Unit {
    override fun invoke(keyword: String) {
        if (mode == 0) {
            val prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val key = "search_history_$type"
            val old = prefs.getString(key, "").orEmpty().split("|").filter { it.isNotEmpty() && it != keyword }
            prefs.edit().putString(key, (listOf(keyword) + old).joinToString("|")).apply()
        }
        val intent = Intent(activity, MainActivity::class.java)
            .putExtra("search_type", type)
            .putExtra("keyword", keyword)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        activity.startActivity(intent)
        activity.finish()
    }
}
