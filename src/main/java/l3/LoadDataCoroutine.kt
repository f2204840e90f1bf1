package l3

import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

import com.yf.yuji.SplashActivity

import q3.AppPrefs

/**
 * Stage one's request: the config (the site list, "docs") from the app's server at [url], saved
 * under [key] for MainActivity. A failure is retried twice; then the backup-route dialog shows.
 */
class LoadDataCoroutine(private val activity: SplashActivity, private val url: String, private val key: String) {
    suspend fun execute() {
        val client = activity.httpClient as OkHttpClient
        var config = fetch(client, url, "")
        while (config == null && activity.retryCount < MAX_RETRY) {
            activity.retryCount++
            withContext(Dispatchers.Main) { activity.updateProgress(10, "加载失败，正在重试(${activity.retryCount})...") }
            delay(1000)
            config = fetch(client, url, "")
        }
        withContext(Dispatchers.Main) {
            if (config != null) {
                AppPrefs.sharedPreferences.edit().putString(key, config).apply()
                Log.d("SplashActivity", "数据加载完成，长度: ${config.length}")
                activity.updateProgress(40, "数据加载完成")
                activity.startStageTwo()
            } else {
                activity.showBackupRouteDialog()
            }
        }
    }

    companion object {
        const val MAX_RETRY = 2

        /** Where the served config is kept (read by MainActivity for its site buttons). */
        const val CONFIG_KEY = "网站数据"

        /**
         * One request to the app's server, as ProfileActivity sends them: the params plus the time,
         * encrypted, with their sign. Gives the decrypted "data" of a signed 200 answer, else null.
         */
        fun fetch(client: OkHttpClient, url: String, params: String): String? = try {
            val time = (System.currentTimeMillis() / 1000).toString()
            val query = (if (params.isEmpty()) "" else "$params&") + "time=" + time
            val body = FormBody.Builder()
                .add("data", AppPrefs.encrypt(query, AppPrefs.aesKey))
                .add("sign", AppPrefs.sign(query))
                .build()
            val response = client.newCall(Request.Builder().url(url).post(body).build()).execute()
            val json = JSONObject(response.body?.string() ?: "")
            val code = json.optString("code", "")
            if (code == "200" && AppPrefs.verifySign(code, json.optString("time", ""), json.optString("sign", ""))) {
                AppPrefs.decrypt(json.optString("data", ""), AppPrefs.aesKey)
            } else {
                Log.e("SplashActivity", "请求失败: $url, code=$code, msg=${json.optString("msg", "")}")
                null
            }
        } catch (e: Exception) {
            Log.e("SplashActivity", "请求失败: $url, ${e.message}")
            null
        }
    }
}
