package l3

import android.content.ContextWrapper
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import com.yf.yuji.ProfileActivity
import com.yf.yuji.SplashActivity

import r3.UpdateDialogHolder

/**
 * 3: ProfileActivity's VIP and points rows open the card-key redeem (卡密充值): the key goes to
 * ProfileActivity.redeemKami and its answer is shown. 5: the update dialog's 忽略 closes it and the
 * splash goes on to stage three.
 */
class DialogButtonListener(private val holder: UpdateDialogHolder?, private val id: Int) : View.OnClickListener {
    constructor(id: Int) : this(null, id)

    override fun onClick(v: View) {
        when (id) {
            3 -> {
                val activity = v.context as? ProfileActivity ?: return
                val input = EditText(activity).apply { hint = "请输入卡密" }
                AlertDialog.Builder(activity)
                    .setTitle("卡密充值")
                    .setView(input)
                    .setPositiveButton("兑换") { _, _ ->
                        val kami = input.text.toString().trim()
                        if (kami.isEmpty()) {
                            Toast.makeText(activity, "请输入卡密", Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        activity.lifecycleScope.launch {
                            val msg = try {
                                withContext(Dispatchers.IO) { ProfileActivity.redeemKami(activity, kami) }
                            } catch (e: Exception) {
                                ""
                            }
                            Toast.makeText(activity, msg.ifEmpty { "兑换失败" }, Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
            5 -> {
                // The dialog was made on the splash: its context wraps the activity.
                var context = holder?.dialog?.context
                while (context is ContextWrapper && context !is SplashActivity) context = context.baseContext
                holder?.dialog?.dismiss()
                (context as? SplashActivity)?.startStageThree()
            }
        }
    }
}
