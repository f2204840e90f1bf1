/*
 * Runs beside the permission flow and ends on its own once the activity is finishing or destroyed.
 * After every 1.5 s wait, the index advances and wraps by the slogan count; with 3 slogans it
 * shows 1, 2, 0, 1, and so on.
 */
package l3

import kotlinx.coroutines.delay

import com.yf.yuji.SplashActivity

/**
 * The splash screen's own show, beside the permission flow: the first progress line, then the
 * slogans in turn until the activity goes.
 */
class SplashFlowTask(private val activity: SplashActivity) {
    suspend fun execute() {
        activity.updateProgress(0, "正在启动...")
        var index = 0
        while (!activity.isFinishing && !activity.isDestroyed) {
            delay(1500)
            index = (index + 1) % activity.slogans.size
            activity.sloganText.text = activity.slogans[index]
        }
    }
}
