package l3

import android.util.Log

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import q3.AppPrefs

import v0.LogFileManager

/**
 * Installed as the default handler by TingshuApplication. With 异常日志 on, the crash is appended
 * to LogFileManager's log file; then the handler that was installed before it gets the crash.
 */
class CrashHandlerWrapper(private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e("CrashHandler", "未捕获异常: ${throwable.message}", throwable)
        try {
            if (AppPrefs.sharedPreferences.getString("异常日志", "false").toBoolean()) {
                var logFile = LogFileManager.getLogFile()
                if (logFile == null || !logFile.exists()) {
                    LogFileManager.createLogDirectory()
                    logFile = LogFileManager.getLogFile()
                }
                val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                logFile?.appendText("[$time] 线程: ${thread.name}\n$trace\n")
            }
        } catch (e: Exception) {
            Log.e("CrashHandler", "写异常日志失败: ${e.message}")
        }
        previous?.uncaughtException(thread, throwable)
    }
}
