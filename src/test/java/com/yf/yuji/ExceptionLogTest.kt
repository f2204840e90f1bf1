/*
 * Ties the settings row to crash logging. Clicking 异常日志 must store the switch as a string that
 * parses to true. After that, an uncaught exception passed through CrashHandlerWrapper must appear
 * in the log file.
 */
package com.yf.yuji

import android.Manifest
import l3.CrashHandlerWrapper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import q3.AppPrefs
import v0.LogFileManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExceptionLogTest {
    @Test
    fun logSwitchOnThenUncaughtExceptionIsWritten() {
        val app = RuntimeEnvironment.getApplication()
        AppPrefs.initialize(app)
        LogFileManager.appContext = app
        // Storage write permission is granted before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(AdvancedSettingsActivity::class.java).setup().get()
        activity.settingsList.itemViewMap[activity.settingsList.itemTitles.indexOf("异常日志")]!!.performClick()
        assertTrue(AppPrefs.sharedPreferences.getString("异常日志", "false").toBoolean())
        // The wrapped handler does nothing, so only the written log is observed.
        CrashHandlerWrapper(Thread.UncaughtExceptionHandler { _, _ -> }).uncaughtException(Thread.currentThread(), RuntimeException("测试异常"))
        assertTrue(LogFileManager.getLogFile()!!.readText().contains("测试异常"))
    }
}
