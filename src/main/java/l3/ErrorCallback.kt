package l3

import android.widget.Toast
import com.yf.yuji.SlidePlayerActivity

/**
 * 播放错误回调：3 滑动播放页（提示错误信息）
 */
class ErrorCallback(private val activity: SlidePlayerActivity, private val type: Int) : (String) -> Unit {
    override fun invoke(message: String) {
        if (type == 3) activity.runOnUiThread { Toast.makeText(activity, "播放出错: $message", Toast.LENGTH_SHORT).show() }
    }
}
