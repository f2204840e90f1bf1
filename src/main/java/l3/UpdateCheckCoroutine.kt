/*
 * The request runs on IO through LoadDataCoroutine.fetch, with version=… as its parameter. A null
 * answer, or text that is not JSON, becomes an empty object, which has no version and so leads on
 * to stage three.
 */
package l3

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

import org.json.JSONObject

import com.yf.yuji.SplashActivity

/**
 * Stage two's request: asks the app's server at [url] for the release it offers to [version].
 * A newer one shows the update dialog (its address kept in pendingUpdateUrl for 立即更新); none, or
 * no answer, goes on to stage three.
 */
class UpdateCheckCoroutine(private val activity: SplashActivity, private val url: String, private val version: String) {
    suspend fun execute() {
        val data = withContext(Dispatchers.IO) {
            LoadDataCoroutine.fetch(activity.httpClient as OkHttpClient, url, "version=$version")
        }
        val update = try { JSONObject(data ?: "{}") } catch (e: Exception) { JSONObject() }
        val newVersion = update.optString("version", "")
        Log.d("SplashActivity", "当前版本: $version, 最新版本: $newVersion")
        // The strings are only compared for equality, so any different non-empty version counts as
        // an update. An offer of 1.0 to an app running 1.2 still shows the dialog.
        if (newVersion.isNotEmpty() && newVersion != version) {
            activity.pendingVersion = newVersion
            // A missing url is stored as an empty string.
            activity.pendingUpdateUrl = update.optString("url", "")
            activity.showUpdateDialog(update.optString("content", ""))
        } else {
            activity.startStageThree()
        }
    }
}
