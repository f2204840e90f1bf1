/*
 * The progress values 10, 50, 80 and 100 mark the stages on the splash bar. Stages one and two
 * only start requests, whose results decide the next stage. Stages three and four each wait 300 ms
 * after updating the bar before moving on.
 */
package l3

import kotlinx.coroutines.delay

import com.yf.yuji.SplashActivity

import q3.AppPrefs

/**
 * The splash's four stages: one loads the config from the app's server, two checks for an
 * update, three and four finish the progress and open MainActivity. Each stage starts the next
 * through the activity (LoadDataCoroutine, UpdateCheckCoroutine and the dialogs do it on their
 * paths).
 */
class StageCoroutine(private val activity: SplashActivity) {
    suspend fun runStageOne() {
        activity.updateProgress(10, "正在加载数据...")
        activity.loadData(AppPrefs.apiBase + "config", LoadDataCoroutine.CONFIG_KEY)
    }

    fun runStageTwo() {
        activity.updateProgress(50, "正在检查更新...")
        activity.checkUpdate(AppPrefs.apiBase + "update", AppPrefs.currentVersion)
    }

    suspend fun runStageThree() {
        activity.updateProgress(80, "正在初始化...")
        delay(300)
        activity.startStageFour()
    }

    suspend fun runStageFour() {
        activity.updateProgress(100, "加载完成")
        delay(300)
        // If the splash is already finishing when the delay ends, MainActivity is not opened.
        if (!activity.isFinishing) activity.navigateToMain()
    }
}
