/*
 * Tests the pan search screen's list of user-added sites: adding through the dialog, keeping them
 * after the screen is opened again, selecting one, removing it with a long press, and refusing
 * blank input. The screen starts with three fixed quick buttons, so added sites begin at index 3.
 * The saved list lives in the website_data preferences under the websites key.
 */
package com.yf.yuji

import android.content.Context
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import q3.AppPrefs

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PanSearchActivityTest {
    @Before
    fun setUp() = AppPrefs.initialize(RuntimeEnvironment.getApplication())

    private fun open() = Robolectric.setupActivity(PanSearchActivity::class.java)

    /**
     * Fills in and confirms the add dialog as a user would, then idles the looper so the new
     * button is in place before the caller checks.
     */
    private fun addSite(activity: PanSearchActivity, name: String, url: String) {
        activity.findViewById<android.view.View>(R.id.btnAddWebsite).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.etName)!!.setText(name)
        dialog.findViewById<EditText>(R.id.etUrl)!!.setText(url)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun addedSiteIsSavedShownAfterRestartAndRemovedOnLongPress() {
        var activity = open()
        // A fresh screen loads its default search page first.
        assertEquals("https://aliso.cc", shadowOf(activity.webView).lastLoadedUrl)
        addSite(activity, "测试盘搜", "https://www.pansoso.com/s")
        activity = open()
        val buttons = activity.findViewById<LinearLayout>(R.id.quickButtons)
        // Index 3 is the first added site. Clicking it loads its URL and gives it the selected
        // background. A long press removes it and saves an empty JSON array.
        val button = buttons.getChildAt(3) as TextView
        assertEquals("测试盘搜", button.text)
        button.performClick()
        assertEquals("https://www.pansoso.com/s", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(shadowOf(button.background).createdFromResId, R.drawable.tab_bg_selected)
        button.performLongClick()
        assertEquals(3, buttons.childCount)
        assertEquals("[]", activity.getSharedPreferences("website_data", Context.MODE_PRIVATE).getString("websites", null))
    }

    @Test
    fun emptyNameOrUrlIsRefused() {
        val activity = open()
        // A blank name and a URL of only a space are both refused with the same toast, leaving
        // three buttons and no saved sites; the space case shows that input is trimmed.
        addSite(activity, "", "https://www.pansoso.com")
        addSite(activity, "盘搜", " ")
        assertEquals("网站名称和网址不能为空", ShadowToast.getTextOfLatestToast())
        assertEquals(3, activity.findViewById<LinearLayout>(R.id.quickButtons).childCount)
        assertEquals(0, activity.websites.size)
    }
}
