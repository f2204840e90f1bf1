/*
 * Drives ADFlutterPlugin through a FlutterEngine: calls go in on the "yf_plugin" channel and their
 * answers are compared, first with no activity attached, then with one, when the calls the plugin
 * sends toward Dart are recorded.
 */
package com.zenriria.flutter_plugin

import android.app.Activity
import android.app.Application
import com.example.xinjieappyings.call
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ADFlutterPluginTest {
    @Test
    fun answersMethodCalls() {
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(ADFlutterPlugin())
        val dart = engine.dartExecutor
        assertEquals("Android ${android.os.Build.VERSION.RELEASE}", dart.call("yf_plugin", "getPlatformVersion"))
        // An appId of only a space is refused while "app1" is accepted, so a blank id counts as
        // missing.
        assertEquals(false, dart.call("yf_plugin", "init", mapOf("appId" to " ")))
        assertEquals(true, dart.call("yf_plugin", "init", mapOf("appId" to "app1")))
        assertEquals("Activity unavailable", dart.call("yf_plugin", "interstitial", mapOf("adId" to "1")))
        assertEquals("notImplemented", dart.call("yf_plugin", "banner"))

        // With an activity the ad load starts; the stand-in has no ad, so Dart gets onAdError.
        val events = ArrayList<String>()
        // Kept as "channel method adType" so one string checks all three at once.
        dart.dartHandler = { channel, call -> events.add("$channel ${call.method} ${call.argument<String>("adType")}") }
        engine.plugins.attachToActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // reward answers "started" at once; the failed load then reaches Dart as onAdError on
        // "yf_plugin_event".
        assertEquals("started", dart.call("yf_plugin", "reward", mapOf("adId" to "2")))
        assertEquals(listOf("yf_plugin_event onAdError reward"), events)
    }
}
