/*
 * Runs as a suspend block. The network call and JSON parsing happen inside withContext(IO), and
 * chip creation resumes on the caller's dispatcher, so the caller has to launch it from the main
 * thread for the view work.
 */
package l3

import android.util.Log
import com.yf.yuji.SearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlin.coroutines.Continuation

/**
 * Loads the hot words of a search type from searchUrl (?type=…, answer {"data": [word, …]}) with the
 * activity's HTTP client (httpClient) off the main thread and shows them as chips in cgHotSearch;
 * a chip searches its word. A failed request is only logged. completion is the caller's
 * continuation slot and is unused.
 */
class SearchCoroutine(val activity: SearchActivity, val type: String, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val words = withContext(Dispatchers.IO) {
            try {
                // If searchUrl is not a valid absolute URL, toHttpUrl throws, and the catch turns
                // that into an empty word list.
                val url = activity.searchUrl.toHttpUrl().newBuilder().addQueryParameter("type", type).build()
                (activity.httpClient.value as OkHttpClient).newCall(Request.Builder().url(url).build()).execute().use { response ->
                    val data = JSONObject(response.body?.string() ?: "").getJSONArray("data")
                    // Every element is read as a string. An empty body or a missing data array
                    // makes the JSON calls throw, which also ends in the catch.
                    List(data.length()) { data.getString(it) }
                }
            } catch (e: Exception) {
                Log.e("SearchActivity", "加载热门搜索失败: $type", e)
                // On failure, addChips still runs below with no words.
                emptyList()
            }
        }
        // Each chip's click goes through HistoryCallback with this search type.
        activity.addChips(activity.binding.cgHotSearch, words, HistoryCallback(activity, type, 0))
    }
}
