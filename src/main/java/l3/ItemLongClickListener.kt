package l3

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.yf.yuji.PanSearchActivity
import com.yf.yuji.model.Website

/**
 * 长按新增网站按钮：删除该网站，保存并刷新快速访问按钮
 */
class ItemLongClickListener(
    private val activity: PanSearchActivity,
    private val site: Website,
    private val button: TextView
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        activity.websites.remove(site)
        activity.saveWebsites()
        activity.refreshQuickButtons()
        Toast.makeText(activity, "已删除: ${button.text}", Toast.LENGTH_SHORT).show()
        return true
    }
}
