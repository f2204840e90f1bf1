/*
 * Dispatches a slide-player control click by type, mostly by delegating to the adapter's handlers.
 * The activity is taken from the clicked view's context, so when that context is not an Activity,
 * the back and keep-screen-on cases change nothing. Screen mode toggles between 0 and 1 on the
 * adapter, and the whole adapter is rebound afterwards.
 */
package m3

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.WindowManager
import com.yf.yuji.adapter.SlidePlayerAdapter
import n3.PlayerManager

/**
 * 滑动播放页的按钮：0 返回，1 播放列表，2 倍速，3 收藏，4 屏幕常亮，5 定时，6 切换音源
 */
class ButtonClickListener(private val adapter: SlidePlayerAdapter, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val activity = v.context as? Activity
        when (type) {
            0 -> activity?.finish()
            // The dialog lists the adapter's items by bookTitle. The tapped row's index goes to
            // PlayerManager.selectIndex, which ignores the index that is already playing.
            1 -> AlertDialog.Builder(v.context)
                .setTitle("播放列表")
                .setItems(adapter.items.map { it.bookTitle }.toTypedArray()) { _, which -> PlayerManager.selectIndex(which) }
                .show()
            2 -> adapter.onSpeedClick(v)
            3 -> adapter.onCollectClick.run()
            4 -> {
                // 0 不常亮，1 常亮
                adapter.screenMode = if (adapter.screenMode == 1) 0 else 1
                if (adapter.screenMode == 1) {
                    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                // Every page is rebound so each one reflects the new screen mode.
                adapter.notifyDataSetChanged()
            }
            5 -> adapter.onTimerClick(v)
            6 -> adapter.onPlayModeClick(v)
        }
    }
}
