package l3

import android.view.View
import android.widget.TextView
import com.yf.yuji.PanSearchActivity
import com.yf.yuji.model.Website

/**
 * 网盘搜索页新增网站按钮：0 选中该按钮并打开网站
 */
class ItemClickListener(
    private val number: Int,
    private val activity: PanSearchActivity,
    private val button: TextView,
    private val site: Website
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (number) {
            0 -> {
                activity.selectTab(button)
                activity.loadWebsite(site)
            }
        }
    }
}
