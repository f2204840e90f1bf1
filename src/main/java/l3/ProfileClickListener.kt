/*
 * Handles profile-screen clicks by the type fixed at construction. Only back, settings, version,
 * logout and user refresh do real work. Every other type, including 2, 4, 6, 8, 9 and 10, just
 * shows a not-yet-open toast. Logout and refresh both finish by redrawing the profile views.
 */
package l3

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.yf.yuji.AdvancedSettingsActivity
import com.yf.yuji.ProfileActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import q3.AppPrefs

/**
 * 个人中心的点击事件：0 返回，1 设置，2 反馈，3 关于，4 常见问题，5 退出登录，6 签到，7 用户信息，8 订单，9 下载，10 历史
 */
class ProfileClickListener(private val activity: ProfileActivity, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            0 -> activity.finish()
            1 -> activity.startActivity(Intent(activity, AdvancedSettingsActivity::class.java))
            3 -> Toast.makeText(activity, "当前版本: ${AppPrefs.currentVersion}", Toast.LENGTH_SHORT).show()
            5 -> {
                // 退出登录：清除本地保存的用户信息
                AppPrefs.token = ""
                AppPrefs.uid = ""
                AppPrefs.name = ""
                AppPrefs.phone = ""
                AppPrefs.avatar = ""
                AppPrefs.acctNo = ""
                AppPrefs.points = ""
                AppPrefs.vipExpDate = ""
                AppPrefs.vipExpTime = ""
                activity.updateProfileViews()
                Toast.makeText(activity, "已退出登录", Toast.LENGTH_SHORT).show()
            }
            // With no token nothing happens, not even a toast, because the else branch belongs to
            // the outer when and not to this if.
            7 -> if (AppPrefs.token.isNotEmpty()) {
                // 刷新用户信息
                activity.lifecycleScope.launch {
                    // The load runs on IO, then the coroutine resumes on lifecycleScope's main
                    // dispatcher to update the views. It is cancelled if the activity is destroyed
                    // first.
                    withContext(Dispatchers.IO) { ProfileActivity.loadUserInfo() }
                    activity.updateProfileViews()
                }
            }
            else -> Toast.makeText(activity, "暂未开放", Toast.LENGTH_SHORT).show()
        }
    }
}
