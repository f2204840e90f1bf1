/*
 * Checks the browser screen: loading the intent URL, back navigation, returning fragment
 * parameters as a login result, and downloads into the app's external files folder. Downloads run
 * off the main thread, so the tests poll with waitFor while the main looper runs posted UI work.
 */
package com.yf.yuji

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.SiteServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrowserActivityTest {
    @Before
    fun setUp() = AppPrefs.initialize(RuntimeEnvironment.getApplication())

    private fun open(url: String): BrowserActivity = Robolectric.buildActivity(BrowserActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), BrowserActivity::class.java).putExtra("url", url)).setup().get()

    /** Lets the download's thread and the main looper run until done, for ten seconds at most. */
    private fun waitFor(done: () -> Boolean) {
        // Ten seconds from now. On timeout, waitFor returns quietly and the assertion after it
        // fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // Sleeping gives the download thread time; idling then runs whatever it posted to the
            // main thread.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun loadsUrlAndBackGoesThroughHistory() {
        val activity = open("https://aliso.cc/")
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The URL from the intent extra is loaded on open.
        assertEquals("https://aliso.cc/", shadowOf(webView).lastLoadedUrl)
        // Two history entries give the back button an earlier page.
        shadowOf(webView).pushEntryToHistory("https://aliso.cc/")
        shadowOf(webView).pushEntryToHistory("https://aliso.cc/s?q=book")
        activity.findViewById<android.view.View>(R.id.btnBack).performClick()
        // The first press goes back in the WebView and keeps the activity open; the second, with
        // no earlier page left, finishes it.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.findViewById<android.view.View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
        // An empty URL finishes the activity right away.
        assertTrue(open("").isFinishing)
    }

    @Test
    fun fragmentParamsAreReturnedAsLoginResult() {
        val activity = open("https://openapi.baidu.com/oauth/2.0/authorize")
        val chrome = shadowOf(activity.findViewById<WebView>(R.id.webView)).webChromeClient
        // The console message carries fragment-param: followed by key=value. Only the first =
        // splits, so the value keeps t=1.
        chrome.onConsoleMessage(ConsoleMessage("fragment-param:access_token=t=1", "", 0, ConsoleMessage.MessageLevel.LOG))
        // The parameter comes back as an extra in an OK result, and the screen closes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("t=1", shadowOf(activity).resultIntent.getStringExtra("access_token"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun directDownloadLandsInAppFolder() {
        SiteServer.start()
        val activity = open("https://aliso.cc/")
        // The saved file is update.apk whatever the URL's file name, and its bytes must equal what
        // the server sent.
        activity.startDirectDownload("http://localhost/dl/update.mp3")
        val progress = activity.findViewById<TextView>(R.id.tvProgress)
        // The progress text 100% marks the download as finished.
        waitFor { progress.text == "100%" }
        assertArrayEquals(SiteServer.wav, File(activity.getExternalFilesDir(null), "update.apk").readBytes())
    }

    @Test
    fun aMissingDownloadIsNotSavedAndAFileLinkGoesToTheWebViewOnce() {
        SiteServer.start()
        val activity = open("https://aliso.cc/")
        // Deleted first, so a file left by another test can't pass the check.
        val file = File(activity.getExternalFilesDir(null), "update.apk").apply { delete() }
        activity.startDirectDownload("http://live.xmcdn.com/dl/update.apk")
        val layout = activity.findViewById<android.view.View>(R.id.layoutDownload)
        // A host with no served file ends the download: the panel hides and no file is written.
        waitFor { layout.visibility != android.view.View.VISIBLE }
        assertFalse(file.exists())

        // Loading the link announces the same download again.
        val webView = activity.findViewById<WebView>(R.id.webView)
        val pdf = "https://aliso.cc/files/a.pdf"
        // The first announcement of a file link loads it in the WebView once the looper runs.
        shadowOf(webView).downloadListener.onDownloadStart(pdf, "", "", "application/pdf", 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(pdf, shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).downloadListener.onDownloadStart(pdf, "", "", "application/pdf", 0)
        // An identical second announcement posts nothing, leaving the main looper idle.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
    }
}
