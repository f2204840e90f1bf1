package l3

import android.util.Log
import com.yf.yuji.MainActivity
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 戏曲搜索：按平台搜索关键字 query（不限平台时搜索全部三个免费来源）；结果加入 operaItems 后显示网格
 */
class LoadTask(private val platform: String, private val query: String, private val activity: MainActivity) : Runnable {
    override fun run() {
        val keyword = URLEncoder.encode(query, "UTF-8")
        val client = OkHttpClient()
        fun fetch(address: String): String = try {
            client.newCall(Request.Builder().url(address).build()).execute().use { it.body?.string() ?: "" }
        } catch (e: Exception) {
            Log.e("MainActivity", "戏曲搜索失败: ${e.message}")
            ""
        }
        if (platform == "不限平台" || platform == "喜马免费") {
            activity.parseXimalayaJson(fetch("https://www.ximalaya.com/revision/search?core=album&kw=$keyword&page=1&rows=30"))
        }
        if (platform == "不限平台" || platform == "蜻蜓免费") {
            activity.parseQingtingJson(fetch("https://webapi.qingting.fm/api/mobile/search?k=$keyword&page=1&pagesize=30"))
        }
        if (platform == "不限平台" || platform == "懒人免费") {
            activity.parseLanrenJson(fetch("https://m.lrts.me/ajax/search?keyword=$keyword&pageNum=1&pageSize=30"))
        }
        activity.runOnUiThread { activity.showOperaGrid() }
    }
}
