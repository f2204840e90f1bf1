/*
 * One listener class serves all search-screen buttons, switching on the action number given at
 * construction and calling into AudioBookSearchActivity or its binding.
 */
package search

import android.content.Context
import android.view.View
import android.widget.Toast
import com.yf.yuji.AudioBookSearchActivity

/**
 * Buttons of AudioBookSearchActivity: 0 back, 1 clear the search history, 2 search the typed
 * keyword (an empty one is only told), 3 history tab, 4 hot tab, 5 result tab.
 */
class ButtonClickListener(val activity: AudioBookSearchActivity, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> activity.finish()
            1 -> {
                // Removes the saved history key from app_settings, the same file AppPrefs uses,
                // and clears the chips so the screen and the storage match.
                activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().remove("search_history_有声书").apply()
                activity.binding.cgSearchHistory.removeAllViews()
            }
            2 -> {
                // Input is trimmed, so whitespace only counts as empty.
                val keyword = activity.binding.etSearch.text.toString().trim()
                if (keyword.isEmpty()) {
                    Toast.makeText(activity, "请输入搜索内容", Toast.LENGTH_SHORT).show()
                } else {
                    activity.search(keyword)
                }
            }
            // Tab indexes start at 0: history 0, hot 1, result 2.
            3 -> activity.selectTab(0)
            4 -> activity.selectTab(1)
            5 -> activity.selectTab(2)
        }
    }
}
