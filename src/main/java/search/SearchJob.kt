/*
 * Builds one request per source from the query and starts each on its own child coroutine of the
 * given scope. invoke returns once all six are launched, not when they finish, so answers reach
 * performRequest's handling in any order.
 */
package search

import com.yf.yuji.AudioBookSearchActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.net.URLEncoder
import kotlin.coroutines.Continuation

/**
 * Sends the keyword to every source at once, each request on its own coroutine; handleResponse
 * parses each answer by its task id (0 迷你听书, 1 哔哩哔哩, 2 爱听书网, 4 蜻蜓免费, 5 飞鸟听书, 6 中文听书).
 * completion is the caller's continuation slot and is unused.
 */
class SearchJob(val query: String, val activity: AudioBookSearchActivity, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Percent-encodes the query as UTF-8 for the URLs; a space becomes +.
        val q = URLEncoder.encode(query, "UTF-8")
        val requests = listOf(
            Triple(0, "http://search.kuwo.cn/r.s?stype=albumsearch&all=$q&pn=0&rn=30&rformat=json&encoding=utf8", ""),
            Triple(1, "https://api.bilibili.com/x/web-interface/search/all/v2?keyword=$q&page=1", ""),
            Triple(2, "https://www.tingshuwang.cc/search.asp", "searchword=$query"),
            Triple(4, "https://search.qingting.fm/v3/m/search?k=$q&page=1&pagesize=30", ""),
            Triple(5, "https://www.ximalaya.com/revision/search/main?kw=$q&core=album&page=1&rows=30", ""),
            Triple(6, "https://app.365ting.com/listen/Apitzg2025/search?keyword=$q&page=1&size=30", "")
        )
        // A request with a body goes as POST and one with an empty body as GET. Only id 2 has a
        // body here, so the other five use GET.
        requests.forEach { (taskId, url, postData) ->
            scope.launch { activity.performRequest(taskId, url, postData, if (postData.isEmpty()) "GET" else "POST") }
        }
    }
}
