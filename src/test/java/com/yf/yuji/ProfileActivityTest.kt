/*
 * Drives ProfileActivity under Robolectric against a local AppServer. setUp logs in through
 * AppPrefs, stores the site config and opens MainActivity before the profile screen, so each test
 * starts from a user already loaded. Server replies arrive on other threads, so every wait sleeps
 * in real time and then drains the main looper. The redeem helper chains a click on the membership
 * row, the key dialog and the toast that results. AppPrefs state is shared between tests, and
 * setUp rewrites it each time.
 */
package com.yf.yuji

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import appserver.AppServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import q3.AppPrefs
import stubs.SiteServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileActivityTest {
    /**
     * Set in setUp only after the user name has been filled in, so tests start from a loaded
     * screen.
     */
    private lateinit var activity: ProfileActivity

    // 已登录用户从主界面（它把 baseUrl 设为所选网站）打开个人中心，等待用户信息从服务器加载完成
    @Before
    fun setUp() {
        AppPrefs.initialize(RuntimeEnvironment.getApplication())
        AppPrefs.apiBase = AppServer.start()
        AppPrefs.token = "u1001"
        // commit() writes synchronously, so the config is in place before MainActivity reads it on
        // the next line.
        AppPrefs.sharedPreferences.edit().putString("网站数据", File(SiteServer.dir, "app-config.json").readText()).commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitFor { activity.binding.tvUserName.text.isNotEmpty() }
    }

    /**
     * Polls done() for up to 10 s, and the assert fails the test once the deadline passes. Each
     * round sleeps 20 ms so background calls can finish before the looper runs the results they
     * posted.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun returningWhileTheServerIsUnreachableShowsTheStoredUser() {
        // Points the app at a local port that the test expects nothing to answer on, after the
        // first load has already stored the user.
        AppPrefs.apiBase = "http://127.0.0.1:9/"
        val name = activity.binding.tvUserName.text.toString()
        // As on a phone, an exception that reaches the main thread's handler ends the app.
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        var crash: Throwable? = null
        // Records the exception instead of letting it end the run, so the assert below can report
        // it.
        main.setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            val again = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
            // About 1 s of real time with the looper drained every 20 ms, long enough for the
            // failed request to come back.
            repeat(50) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            assertEquals(null, crash)
            assertEquals(name, again.binding.tvUserName.text.toString())
        } finally {
            // Restored even when an assert fails, so later tests get the original handler back.
            main.uncaughtExceptionHandler = handler
        }
    }

    private fun assertNonMember() {
        assertEquals("vip1.png", AppPrefs.avatar)
        assertEquals("", activity.binding.tvVipStatus.text.toString())
    }

    /**
     * Depth-first search of the view tree that returns the first EditText, or null when there is
     * none, so the dialog's field is found without knowing its id.
     */
    private fun editText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    // 点击会员栏输入卡密并兑换，返回提示文字
    private fun redeem(kami: String): String {
        activity.binding.llVip.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editText(dialog.window!!.decorView)!!.setText(kami)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The answer comes from the server, so the toast appears only after waiting, and its text
        // is the result.
        waitFor { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun showsServedUserAsNonMember() {
        assertEquals("u1001", activity.binding.tvUserName.text.toString())
        assertNonMember()
    }

    @Test
    fun redeemShowsRefusalAndStaysNonMember() {
        assertEquals("卡密无效或已被使用", redeem("KEY-123"))
        assertNonMember()
    }

    /**
     * A single space is treated as an empty key and gets the prompt to enter one.
     */
    @Test
    fun emptyKeyIsRefused() = assertEquals("请输入卡密", redeem(" "))

    @Test
    fun logoutClearsShownUser() {
        // Logout must clear the stored token and reset both labels synchronously, because nothing
        // is idled before the asserts.
        activity.binding.btnLogout.performClick()
        assertEquals("", AppPrefs.token)
        assertEquals("", activity.binding.tvUserName.text.toString())
        assertEquals("登录之后更精彩~", activity.binding.tvUserInfo.text.toString())
    }
}
