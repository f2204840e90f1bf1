/*
 * Receives the category radio response off the main thread, parses it into stations and swaps them
 * into MainActivity's station list on the UI thread. Both paths hide the progress bar. A failed
 * request leaves the previous stations in place, while a parse failure empties the list.
 */
package network

import android.util.Log
import android.view.View
import com.yf.yuji.MainActivity
import com.yf.yuji.model.RadioStation
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray

/**
 * 分类广播的回调：返回内容为电台 JSON 数组（uid、title、cover、intro），在主线程替换电台列表
 */
class RadioCallback(private val activity: MainActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("MainActivity", "取分类广播失败: ${e.message}")
        activity.runOnUiThread { activity.binding.progressBar.visibility = View.GONE }
    }

    override fun onResponse(call: Call, response: Response) {
        val stations = try {
            // A missing body parses as an empty array, giving an empty list rather than an
            // exception.
            parseStations(response.body?.string() ?: "[]")
        } catch (e: Exception) {
            Log.e("MainActivity", "解析分类广播失败: ${e.message}")
            emptyList()
        }
        Log.d("MainActivity", "取分类广播完成，共 ${stations.size} 个电台")
        activity.runOnUiThread {
            // The list is cleared and refilled in place, and then the adapter is told that the
            // whole data set changed.
            activity.radioStations.clear()
            activity.radioStations.addAll(stations)
            activity.radioStationAdapter.notifyDataSetChanged()
            activity.binding.progressBar.visibility = View.GONE
        }
    }

    companion object {
        /** 电台 JSON 数组（uid、title、cover、intro）转为电台列表，缺 uid 或 title 的跳过 */
        fun parseStations(body: String): List<RadioStation> {
            // JSONArray throws on text that is not an array, and onResponse catches that. Example:
            // [{"uid":"a","title":""}] yields an empty list because the title is empty. The intro
            // and cover become empty strings when absent.
            val array = JSONArray(body)
            val stations = ArrayList<RadioStation>()
            for (i in 0 until array.length()) {
                val o = array.getJSONObject(i)
                val uid = o.optString("uid")
                val title = o.optString("title")
                if (uid.isNotEmpty() && title.isNotEmpty()) {
                    // The two empty strings fill RadioStation's third and fourth fields, which the
                    // JSON does not supply.
                    stations.add(RadioStation(uid, title, "", "", o.optString("intro"), o.optString("cover")))
                }
            }
            return stations
        }
    }
}
