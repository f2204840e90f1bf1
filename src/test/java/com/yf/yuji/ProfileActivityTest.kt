package com.yf.yuji

import android.os.Looper
import kotlinx.coroutines.runBlocking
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
import q3.AppPrefs
import stubs.AppServerUser

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileActivityTest {
    @Before
    fun setUp() {
        AppServerUser.start()
        AppPrefs.initialize(RuntimeEnvironment.getApplication())
        AppPrefs.apiBase = "http://localhost/"
        AppPrefs.token = "token-1"
    }

    // 打开个人中心，等待用户信息从服务器加载完成
    private fun openLoaded(): ProfileActivity {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 10000
        while (AppPrefs.uid.isEmpty() || activity.binding.tvUserName.text.isEmpty()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    private fun assertNonMember(activity: ProfileActivity) {
        assertEquals("vip1.png", AppPrefs.avatar)
        assertEquals("", activity.binding.tvVipStatus.text.toString())
    }

    @Test
    fun showsServedUserAsNonMember() {
        val activity = openLoaded()
        assertEquals(AppPrefs.uid, activity.binding.tvUserName.text.toString())
        assertNonMember(activity)
    }

    @Test
    fun redeemIsRefusedAndStaysNonMember() {
        val activity = openLoaded()
        assertEquals("卡密无效", runBlocking { ProfileActivity.redeemKami(activity, "KEY-123") })
        activity.updateProfileViews()
        assertNonMember(activity)
    }

    @Test
    fun logoutClearsShownUser() {
        val activity = openLoaded()
        activity.binding.btnLogout.performClick()
        assertEquals("", AppPrefs.token)
        assertEquals("", activity.binding.tvUserName.text.toString())
        assertEquals("登录之后更精彩~", activity.binding.tvUserInfo.text.toString())
    }
}
