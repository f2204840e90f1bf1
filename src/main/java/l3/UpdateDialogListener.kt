/*
 * Both cases first dismiss the dialog, if the holder still has one. Opening the address is wrapped
 * in a try, so a bad address or the lack of an app to open it is only logged, and the app finishes
 * anyway.
 */
package l3

import android.content.Intent
import android.net.Uri
import android.util.Log

import com.yf.yuji.SplashActivity

import r3.UpdateDialogHolder

/**
 * The update dialog's callbacks: 0 立即更新 opens the offered release's address and closes the app,
 * 1 退出 closes the app.
 */
class UpdateDialogListener(
    private val holder: UpdateDialogHolder,
    private val activity: SplashActivity,
    private val id: Int,
) : () -> Unit {
    override fun invoke() {
        holder.dialog?.dismiss()
        when (id) {
            0 -> {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.pendingUpdateUrl)))
                } catch (e: Exception) {
                    Log.e("SplashActivity", "打开更新地址失败: ${e.message}")
                }
                activity.finish()
            }
            1 -> activity.finish()
        }
    }
}
