/*
 * Only number 0 acts. It selects the first tab, marks the shelf as the current site, replaces the
 * categories with a single play-record entry, selects that entry and loads the shelf.
 */
package l3

import android.view.View
import com.yf.yuji.MainActivity
import com.yf.yuji.model.Category

/**
 * "我的书架"按钮：选中按钮并加载播放记录
 */
class ShelfClickListener(private val activity: MainActivity, private val number: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (number) {
            0 -> {
                activity.selectTab(0)
                activity.currentSite = "我的书架"
                activity.categoryAdapter.submitList(listOf(Category("播放记录", "播放记录")))
                activity.categoryAdapter.setSelected(0)
                activity.loadBookshelf()
            }
        }
    }
}
