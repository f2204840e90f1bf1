/*
 * Switches the main screen to another site. The JSON item configures the site info, the parsing
 * rules and the category bar, and then page 1 of the first category is loaded into a cleared book
 * list.
 */
package l3

import android.util.Log
import android.view.View
import com.yf.yuji.MainActivity

/**
 * 网站快捷按钮：index 为按钮位置，item 为该网站的配置（JSON）；切换网站后加载第一个分类的第一页
 */
class ShortcutClickListener(
    private val index: Int,
    private val activity: MainActivity,
    private val title: String,
    private val item: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        Log.d("MainActivity", "点击快捷按钮: $title, 索引: $index")
        activity.selectTab(index)
        activity.currentSite = title
        activity.applyCurrentInfo(item)
        activity.applyParseResult(item)
        activity.loadCategoryNav2(item)
        activity.categoryAdapter.setSelected(0)
        // If the category bar came out empty, nothing loads, and the previous books and header
        // stay as they were.
        val category = activity.categoryAdapter.getSelected() ?: return
        // Paging restarts at 1 for the new site before the list is cleared and reloaded.
        activity.currentPage = 1
        activity.audioBookList.clear()
        activity.binding.listProgress.visibility = View.VISIBLE
        // The progress bar is shown and the header hidden before the load starts.
        activity.binding.headerContainer.visibility = View.GONE
        activity.loadBookList(activity.currentPage, category.id)
    }
}
