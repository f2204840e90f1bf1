/*
 * Handles a dialog button by its type number; only type 1 acts, opening ProfileActivity whatever
 * button index is passed.
 */
package player

import android.content.DialogInterface
import android.content.Intent
import com.yf.yuji.PlayerActivity
import com.yf.yuji.ProfileActivity

/**
 * 对话框按钮，按编号：1 积分不足时去签到（个人中心）
 */
class PlayerDialogListener(val type: Int, val activity: PlayerActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            1 -> activity.startActivity(Intent(activity, ProfileActivity::class.java))
        }
    }
}
