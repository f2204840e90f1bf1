/*
 * Drives the launch path from the launcher intent through SplashActivity to MainActivity under
 * TingshuApplication, with AppServer serving the app config or nothing at all. launch sets
 * notification permission, a shared storage volume and the all-files app-op before starting the
 * splash, so each test decides whether the storage dialog appears. The splash fetches the config,
 * may show an update, storage or backup-route dialog, and finally starts MainActivity. runUntil
 * advances the looper while network threads answer, and startedMain checks for the hand-off
 * without consuming it.
 */
package com.yf.yuji

import android.Manifest
import android.app.AppOpsManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import appserver.AppServer

import com.google.android.material.button.MaterialButton

import java.io.File
import java.net.ServerSocket
import java.time.Duration

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

import q3.AppPrefs

/** The start job: the launcher intent through SplashActivity, under TingshuApplication. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Read relative to the working directory; offering() and the update test derive their
     * expectations from it.
     */
    private val config = File("stubs/app-config.json").readText()

    /** Starts the splash as the launcher does, with the app's server at [apiBase]. */
    private fun launch(apiBase: String, filesAccess: Boolean = true): SplashActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // As on a phone, there is a shared storage volume (Environment.isExternalStorageManager asks).
        ShadowEnvironment.addExternalDir("sdcard")
        // MODE_ERRORED denies all-files access, which makes the splash ask for storage.
        val mode = if (filesAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
        app.getSystemService(AppOpsManager::class.java)
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
        AppPrefs.apiBase = apiBase
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        // setup() runs the activity through create, start and resume, so the splash has begun its
        // work before this returns.
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper (the network runs on its own threads) until [done] or 15 s. */
    private fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Each round advances the looper clock by 100 ms and sleeps 20 ms of real time, stopping
        // at done or after 15 s.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Checked once more after the loop, so a timeout fails with this message instead of
        // passing silently.
        assertTrue("condition not reached", done())
    }

    /** The served config with a newer release on offer. */
    private fun offering() = JSONObject(config).apply {
        // Raises the offered version so the splash treats it as newer and shows the update dialog
        // with this text.
        getJSONObject("update").put("version", "99.0").put("content", "新版本说明")
    }.toString()

    /**
     * Peeking leaves the intent in place, so this can be polled and then used again to build
     * MainActivity.
     */
    private fun startedMain(splash: SplashActivity): Intent? =
        shadowOf(splash).peekNextStartedActivity()?.takeIf { it.component?.className == MainActivity::class.java.name }

    @Test
    fun launcherStartReachesMainWithServedSites() {
        val splash = launch(AppServer.start(config))
        runUntil { startedMain(splash) != null }
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, startedMain(splash)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val bar = main.binding.filterContainer
        val titles = (0 until bar.childCount).map { (bar.getChildAt(it) as MaterialButton).text.toString() }
        // The site buttons come from the served config, in its order.
        assertEquals(listOf("我的书架", "酷我畅听", "免费听书", "完结听书", "中文听书", "通用网站"), titles)
    }

    @Test
    fun offeredUpdateShowsDialogAndIgnoreGoesOn() {
        val splash = launch(AppServer.start(offering()))
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("发现新版本", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("新版本说明", dialog.findViewById<TextView>(R.id.tvContent).text.toString())
        // MainActivity is not started while the update dialog is open.
        assertEquals(null, startedMain(splash))
        dialog.findViewById<TextView>(R.id.btnIgnore).performClick()
        runUntil { startedMain(splash) != null }
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun updateNowOpensOfferedReleaseAndCloses() {
        val splash = launch(AppServer.start(offering()))
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btnToDo).performClick()
        val opened = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The browser intent carries the url from the config unchanged, and the splash finishes
        // afterwards.
        assertEquals(JSONObject(config).getJSONObject("update").getString("url"), opened.dataString)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun unreachableServerEndsOnBackupRouteDialog() {
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // connections are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val splash = launch("http://127.0.0.1:$closedPort/")
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The failed start is retried to a count of 2, and a notice message is stored before the
        // dialog shows.
        assertEquals(2, splash.retryCount)
        assertNotNull(AppPrefs.noticeMessage)
        assertEquals(null, startedMain(splash))
        // The positive button goes on to MainActivity even without a config.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        runUntil { startedMain(splash) != null }
    }

    @Test
    fun storageDialogNeverShowAgainStoresFlagAndGoesOn() {
        val splash = launch(AppServer.start(config), filesAccess = false)
        runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Neutral is the never-show-again choice. Both flags are stored as the strings "true" and
        // "false", not as booleans.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        runUntil { startedMain(splash) != null }
        assertEquals("true", AppPrefs.sharedPreferences.getString("不再显示存储权限提示", null))
        assertEquals("false", AppPrefs.sharedPreferences.getString("存储权限", null))
    }
}
