/*
 * appContext only gates the path. Until it is set, getLogFile answers null and createLogDirectory
 * does nothing; the path itself comes from AppPrefs.rootPath.
 */
package v0

import android.content.Context
import android.util.Log
import q3.AppPrefs
import java.io.File

/**
 * 异常日志文件管理：日志保存在昊昊听书文件夹下的 日志/异常日志.txt
 */
object LogFileManager {
    var appContext: Context? = null

    // 日志文件，未初始化时为 null
    fun getLogFile(): File? {
        if (appContext == null) return null
        // rootPath is joined to "日志" by plain string concatenation, so any separator between them
        // has to come from rootPath.
        return File(AppPrefs.rootPath + "日志", "异常日志.txt")
    }

    // 创建日志目录和日志文件
    fun createLogDirectory() {
        val logFile = getLogFile() ?: return
        try {
            logFile.parentFile?.mkdirs()
            // Leaves an existing file as it is; a failure in either step is only logged.
            logFile.createNewFile()
        } catch (e: Exception) {
            Log.e("LogFileManager", "创建日志文件失败: ${e.message}")
        }
    }
}
