/*
 * Only the IME search action is consumed. Other actions return false so the editor's default
 * handling runs. The keyword is trimmed, so input made only of spaces counts as empty.
 */
package l3

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import com.yf.yuji.SearchActivity

/** 搜索框回车：空关键词只提示，否则记录并交给 MainActivity 搜索。 */
class SearchEditorActionListener(val activity: SearchActivity, val type: String) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        val keyword = activity.binding.etSearch.text.toString().trim()
        if (keyword.isEmpty()) {
            Toast.makeText(activity, "请输入搜索内容", Toast.LENGTH_SHORT).show()
        } else {
            HistoryCallback(activity, type, 0).invoke(keyword)
        }
        // true is returned even after the empty-keyword toast, so the search action counts as
        // handled in both cases.
        return true
    }
}
