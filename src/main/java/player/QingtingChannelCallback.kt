/*
 * Reads the channel's version, then fetches the program list with a blocking call inside this
 * callback. It resolves each program's audio address one by one, in sequence. A failure in either
 * request or in the JSON ends in an empty list, and showChapters(0, ...) is called exactly once on
 * every path.
 */
package player

import android.util.Log
import com.yf.yuji.PlayerActivity
import com.yf.yuji.model.Episode
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * 蜻蜓免费：电台信息中的版本号 version 用于请求节目列表，每个节目的播放地址由 fetchQingtingAudioUrl 解析，
 * 没有播放地址的节目标为收费
 */
class QingtingChannelCallback(val activity: PlayerActivity, val link: String, val client: OkHttpClient) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("PlayerActivity", "获取蜻蜓电台信息失败: ${e.message}")
        activity.showChapters(0, emptyList())
    }

    override fun onResponse(call: Call, response: Response) {
        val episodes = try {
            // A missing body becomes an empty string, which JSONObject rejects, so the code drops
            // into the catch.
            val version = JSONObject(response.body?.string() ?: "").getJSONObject("channel").getString("version")
            val url = "https://webapi.qingting.fm/api/mobile/channels/$link/programs?version=$version&page=1&pagesize=1000"
            // execute blocks until the response arrives; use closes the response after the body is
            // read.
            val json = client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string() ?: "" }
            val programs = JSONObject(json).getJSONArray("programs")
            (0 until programs.length()).map {
                val o = programs.getJSONObject(it)
                val id = o.getString("programId")
                val audioUrl = PlayerActivity.fetchQingtingAudioUrl(link, id)
                // The episode number is the index plus 1; duration is multiplied by 1000 to get
                // milliseconds (125 becomes 125000), and optLong gives 0 when the field is absent.
                Episode(id, link, o.getString("title"), it + 1, o.optLong("duration") * 1000, audioUrl, isFree = audioUrl.isNotEmpty())
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "解析蜻蜓节目列表失败: ${e.message}")
            emptyList()
        }
        activity.showChapters(0, episodes)
    }
}
