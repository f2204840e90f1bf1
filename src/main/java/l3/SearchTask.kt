/*
 * Runs on a worker thread. It URL-encodes the keyword, fetches with a new OkHttpClient, parses the
 * answer, then posts the results to the activity on the UI thread. Both branches share one catch,
 * so any network or JSON error hides the progress bar and, for music, shows the fragment's error
 * state. Any number other than 17 or 21 does nothing and leaves the progress bar as it is.
 */
package l3

import android.util.Log
import android.view.View
import com.yf.yuji.MainActivity
import com.yf.yuji.fragment.MusicFragment
import com.yf.yuji.model.Music
import java.net.URLEncoder
import network.RadioCallback
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 后台关键字搜索：number 17 搜索电台（喜马拉雅），21 搜索音乐（酷我）；结果在主线程显示
 */
class SearchTask(private val keyword: String, private val activity: MainActivity, private val number: Int) : Runnable {
    override fun run() {
        // UTF-8 form encoding: "a b" becomes "a+b", and non-ASCII characters become
        // percent-escaped bytes. The encoded form goes only into URLs; the raw keyword is used in
        // the logs.
        val kw = URLEncoder.encode(keyword, "UTF-8")
        try {
            when (number) {
                17 -> {
                    val body = fetch("https://m.ximalaya.com/radio-first-page-app/search?kw=$kw&pageNum=1&pageSize=50")
                    val stations = RadioCallback.parseStations(body)
                    Log.d("MainActivity", "搜索电台完成: $keyword, 共 ${stations.size} 个电台")
                    activity.runOnUiThread {
                        // The activity's list is replaced in place on the UI thread, and only then
                        // is the adapter told.
                        activity.radioStations.clear()
                        activity.radioStations.addAll(stations)
                        activity.radioStationAdapter.notifyDataSetChanged()
                        activity.binding.progressBar.visibility = View.GONE
                    }
                }
                21 -> {
                    val body = fetch("http://search.kuwo.cn/r.s?all=$kw&ft=music&itemset=web_2013&client=kt&pn=0&rn=30&rformat=json&encoding=utf8")
                    // A missing abslist gives an empty array, which becomes an empty song list
                    // rather than an error.
                    val list = JSONObject(body).optJSONArray("abslist") ?: JSONArray()
                    val songs = ArrayList<Music>()
                    for (i in 0 until list.length()) {
                        val o = list.getJSONObject(i)
                        // An id such as MUSIC_12345 becomes 12345. An id without the prefix is
                        // kept as it is.
                        val id = o.optString("MUSICRID").removePrefix("MUSIC_")
                        val name = o.optString("SONGNAME")
                        val pic = o.optString("web_albumpic_short")
                        // The short album path is appended to a fixed cover base. An absent path
                        // gives an empty cover.
                        val cover = if (pic.isEmpty()) "" else "https://img1.kuwo.cn/star/albumcover/$pic"
                        // Entries without an id or a name are dropped, while an empty artist is
                        // allowed.
                        if (id.isNotEmpty() && name.isNotEmpty()) songs.add(Music(id, name, o.optString("ARTIST"), cover))
                    }
                    Log.d("MainActivity", "搜索音乐完成: $keyword, 共 ${songs.size} 首")
                    activity.runOnUiThread { activity.showMusicList(songs) }
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "搜索失败: ${e.message}")
            activity.runOnUiThread {
                activity.binding.progressBar.visibility = View.GONE
                // The fragment is told only when it is found and has a view, so a missing
                // fragment, or one without a view, is skipped.
                if (number == 21) (activity.supportFragmentManager.findFragmentByTag("music_fragment") as? MusicFragment)?.takeIf { it.view != null }?.showErrorState()
            }
        }
    }

    /**
     * A fresh client is built for each call. A missing body becomes an empty string, which the
     * JSON parsing in the music branch rejects by throwing.
     */
    private fun fetch(url: String): String =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() ?: "" }
}
