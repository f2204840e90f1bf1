/*
 * Runs kind 2 of ButtonClickListener with the same view when the keyboard's search key is pressed.
 * Returning false for other actions lets the text field's default handling run, and true marks the
 * action consumed.
 */
package search

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.yf.yuji.AudioBookSearchActivity

/** 搜索框回车：与搜索按钮相同。 */
class EditorActionListener(val activity: AudioBookSearchActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) return false
        ButtonClickListener(activity, 2).onClick(v)
        return true
    }
}
