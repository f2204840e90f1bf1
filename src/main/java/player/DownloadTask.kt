/*
 * Runs as a coroutine body. It downloads url into a per-book folder under AppPrefs.localRoot with
 * a blocking OkHttp call, then restores the download button on the UI thread. Every outcome ends
 * in the same UI reset, and any exception becomes the toast text.
 */
package player

import android.view.View
import android.widget.Toast
import com.yf.yuji.PlayerActivity
import com.yf.yuji.model.Episode
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request
import q3.AppPrefs
import java.io.File

/**
 * 下载当前章节到本地书籍目录：我的书籍/书名/章节名.扩展名，完成或失败后恢复下载按钮
 */
class DownloadTask(
    val activity: PlayerActivity,
    val bookTitle: String,
    val url: String,
    val episode: Episode
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val message = try {
            // Book and episode titles pass through sanitizeFileName before becoming path parts. An
            // unwritable folder shows up as an exception when the file is opened, and that
            // exception is caught below.
            val dir = File(AppPrefs.localRoot, activity.sanitizeFileName(bookTitle))
            dir.mkdirs()
            val file = File(dir, activity.sanitizeFileName(episode.title) + activity.getFileExtension(url))
            // A fresh client's execute() blocks the coroutine's thread. The use block closes the
            // response even when the copy throws.
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                file.outputStream().use { response.body!!.byteStream().copyTo(it) }
            }
            "下载完成: ${file.path}"
        } catch (e: Exception) {
            "下载失败: ${e.message}"
        }
        activity.runOnUiThread {
            activity.isDownloading = false
            activity.binding.progressDownload.visibility = View.GONE
            activity.binding.tvDownloadText.text = "下载"
            activity.binding.ivDownloadIcon.visibility = View.VISIBLE
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
