/*
 * Routes a click on the net-disk search screen by the number fixed at construction: back, the
 * add-website dialog, or one of three built-in sites. A built-in button is selected as the tab,
 * and the site at the matching index of defaultWebsites is loaded, so button order and list order
 * must agree. The add dialog appends a website, persists the list, and then redraws the quick
 * buttons.
 */
package l3

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.yf.yuji.PanSearchActivity
import com.yf.yuji.databinding.DialogAddWebsiteBinding
import com.yf.yuji.model.Website

/**
 * 网盘搜索页标题栏与固定按钮：0 返回，1 添加网站，2/3/4 为内置的阿里搜、狸猫盘搜、盘搜搜
 */
class NavClickListener(private val activity: PanSearchActivity, private val number: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // An unknown number does nothing.
        when (number) {
            0 -> activity.onBackPressed()
            1 -> showAddWebsiteDialog()
            2 -> open(activity.aliSouButton, 0)
            3 -> open(activity.maoLiPanButton, 1)
            4 -> open(activity.panSoSoButton, 2)
        }
    }

    /**
     * Index 0, 1 and 2 must stay in step with the first three entries of defaultWebsites.
     */
    private fun open(button: android.widget.TextView, index: Int) {
        activity.selectTab(button)
        activity.loadWebsite(activity.defaultWebsites[index])
    }

    // 添加网站：名称和网址都不能为空，保存后刷新快速访问按钮
    private fun showAddWebsiteDialog() {
        val binding = DialogAddWebsiteBinding.inflate(activity.layoutInflater)
        AlertDialog.Builder(activity)
            .setTitle("添加网站")
            .setView(binding.root)
            .setPositiveButton("添加") { _, _ ->
                val name = binding.etName.text.toString().trim()
                val url = binding.etUrl.text.toString().trim()
                if (name.isEmpty() || url.isEmpty()) {
                    Toast.makeText(activity, "网站名称和网址不能为空", Toast.LENGTH_SHORT).show()
                    // The dialog still closes, because a positive-button click dismisses an
                    // AlertDialog, and the typed text is lost.
                    return@setPositiveButton
                }
                activity.websites.add(Website(name, url, true))
                // The list is saved before the quick buttons are redrawn.
                activity.saveWebsites()
                activity.refreshQuickButtons()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
