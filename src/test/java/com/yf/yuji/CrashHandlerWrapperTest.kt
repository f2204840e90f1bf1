/*
 * Checks that a wrapped crash handler writes to the exception log only while the 异常日志 setting is
 * "true". It also checks that every throwable is always passed on to the handler it wraps.
 */
package com.yf.yuji

import l3.CrashHandlerWrapper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

import q3.AppPrefs

import v0.LogFileManager

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CrashHandlerWrapperTest {
    @Test
    fun crashIsLoggedWhenExceptionLogIsOnThenHandedOn() {
        val app = RuntimeEnvironment.getApplication()
        AppPrefs.initialize(app)
        // Gives LogFileManager a context so that getLogFile returns a path.
        LogFileManager.appContext = app
        val handed = ArrayList<Throwable>()
        val handler = CrashHandlerWrapper { _, e -> handed.add(e) }

        handler.uncaughtException(Thread.currentThread(), IllegalStateException("first"))
        // With the setting off, no log file exists after the first crash.
        assertTrue(LogFileManager.getLogFile()?.exists() != true)

        // apply updates the in-memory value at once, and that value is what the next crash reads.
        AppPrefs.sharedPreferences.edit().putString("异常日志", "true").apply()
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("second"))
        val log = LogFileManager.getLogFile()!!.readText()
        // Only the second crash is in the log, so the first was never written late.
        assertTrue(log.contains("IllegalStateException: second") && !log.contains("first"))
        // Both crashes reach the wrapped handler, in order, whatever the setting.
        assertEquals(listOf("first", "second"), handed.map { it.message })
    }
}
