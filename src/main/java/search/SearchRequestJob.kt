/*
 * Fetches the hot words with a blocking call on whatever dispatcher invoke runs on. It then
 * switches to the main thread only to rebuild the chip group.
 */
package search

import android.util.Log
import com.yf.yuji.AudioBookSearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import kotlin.coroutines.Continuation

/**
 * Loads the 有声书 hot words from searchApiUrl (?type=有声书, answer {"data": [word, …]}) and shows
 * them as the hot chips; a chip searches its word. A failed request is only logged. completion is
 * the caller's continuation slot and is unused.
 */
class SearchRequestJob(val activity: AudioBookSearchActivity, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val words = try {
            // addQueryParameter encodes the value and appends it to whatever query searchApiUrl
            // already holds. A malformed searchApiUrl throws here and is caught below.
            val url = activity.searchApiUrl.toHttpUrl().newBuilder().addQueryParameter("type", "有声书").build()
            // use closes the response even when parsing throws. A missing body becomes an empty
            // string, which JSONObject rejects, so it reaches the catch just like a missing or
            // non-array data field.
            activity.httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val data = JSONObject(response.body?.string() ?: "").getJSONArray("data")
                // Keeps the server's order: the first word becomes the first chip.
                List(data.length()) { data.getString(it) }
            }
        } catch (e: Exception) {
            Log.e("AudioBookSearch", "加载热门搜索失败", e)
            // Returns from invoke itself, so on failure the chips already shown stay untouched.
            return
        }
        withContext(Dispatchers.Main) {
            // Cleared first, so after populateChips the group holds only this answer's words.
            activity.binding.cgHotSearch.removeAllViews()
            activity.populateChips(activity.binding.cgHotSearch, words, ChipClickHandler(activity, 0))
        }
    }
}
