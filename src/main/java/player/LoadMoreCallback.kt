/*
 * Reloads the first page and passes only unseen episodes to showChapters as page 1, so they append
 * after the current list.
 */
package player

import android.app.ProgressDialog
import android.util.Log
import com.yf.yuji.PlayerActivity
import n3.PlayerManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 加载更多：重新获取第一页（0 迷你听书，1 中文听书），只追加章节列表中还没有的章节
 */
class LoadMoreCallback(val type: Int, val dialog: ProgressDialog?, val activity: PlayerActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.e("PlayerActivity", "加载更多章节失败: ${e.message}")
        // The dialog is handed to the activity so that showChapters dismisses it. Page 1 with an
        // empty list keeps the existing chapters.
        activity.loadingDialog = dialog
        activity.showChapters(1, emptyList())
    }

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string() ?: ""
        val episodes = try {
            when (type) {
                0 -> parseKuwoChapters(json, activity.bookId)
                else -> parseZhongwenChapters(json, activity.bookId)
            }
        } catch (e: Exception) {
            Log.e("PlayerActivity", "解析更多章节失败: ${e.message}")
            emptyList()
        }
        // Known ids are snapshotted before filtering. If nothing is new, the "no new chapters"
        // toast is shown.
        val known = PlayerManager.episodes.toList().map { it.id }.toSet()
        activity.loadingDialog = dialog
        activity.showChapters(1, episodes.filter { it.id !in known })
    }
}
