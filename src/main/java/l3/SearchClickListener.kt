/*
 * Actions 0 and 1 both close the activity, and any other value is ignored.
 */
package l3

import android.view.View
import com.yf.yuji.SearchActivity

/** SearchActivity 的返回按钮：0 戏曲预设页，1 普通搜索页；都关闭搜索页。 */
class SearchClickListener(val activity: SearchActivity, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0, 1 -> activity.finish()
        }
    }
}
