/*
 * Runs the app end to end under Robolectric as a start command. AppServer serves the config, the
 * launcher intent resolves the splash, and a loop waits for its hand-off. MainActivity is then
 * built visible so its window is laid out. texts walks view trees to print what the splash and the
 * main screen show, and the main window is drawn into a bitmap saved as a PNG. Native graphics
 * mode makes that drawing render real pixels.
 */
package com.yf.yuji

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import appserver.AppServer

import java.io.File
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

import q3.AppPrefs

/**
 * The start command (README, "Start"), not a test: `mvn -B -ntp test -Dtest=StartApp`. Robolectric
 * hosts the app as a phone would, with the stand-ins of stubs/ running: the launcher intent starts
 * SplashActivity under TingshuApplication, through to MainActivity. It prints what the main screen
 * shows and saves it as target/start-main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Sleeps in real time for half the simulated span, giving network threads time to answer.
        Thread.sleep(ms / 2)
    }

    /**
     * Views that are not VISIBLE contribute nothing, and neither do their children. Button and
     * other TextView subclasses count as text.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The user allows notifications; the phone has shared storage.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowEnvironment.addExternalDir("sdcard")
        AppPrefs.apiBase = AppServer.start()

        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Resolves which activity the manifest declares for the launcher, rather than assuming it
        // is the splash.
        val component = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo.name
        println("启动: $component")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher.setClassName(app, component)).setup().get()
        var next: Intent? = null
        for (i in 0 until 150) {
            idle(100)
            // Up to 150 rounds, about 15 s of looper time; continue keeps waiting while nothing
            // has been started.
            next = shadowOf(splash).nextStartedActivity ?: continue
            break
        }
        println("闪屏: ${texts(splash.window.decorView)}")
        // visible() attaches the window so the views get a size to draw.
        val main = Robolectric.buildActivity(MainActivity::class.java, next ?: error("MainActivity not reached")).setup().visible().get()
        repeat(30) { idle(100) }

        val b = main.binding
        println("标签: ${(0 until b.categoryTabs.tabCount).map { b.categoryTabs.getTabAt(it)?.text }}")
        println("网站按钮: ${texts(b.filterContainer)}")
        println("列表: ${(0 until b.primaryList.childCount).map { texts(b.primaryList.getChildAt(it)).joinToString(" / ") }}")

        val root = main.window.decorView
        // createBitmap rejects a zero width or height, so each is raised to at least 1 for an
        // unmeasured window.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-main.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截图: ${png.absolutePath}")
    }
}
