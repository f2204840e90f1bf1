package com.zenriria.flutter_plugin

import android.app.Application
import com.example.xinjieappyings.call
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
        assertEquals(false, dart.call("yf_plugin", "init", mapOf("appId" to " ")))
        assertEquals(true, dart.call("yf_plugin", "init", mapOf("appId" to "app1")))
        assertEquals("Activity unavailable", dart.call("yf_plugin", "interstitial", mapOf("adId" to "1")))
        assertEquals("notImplemented", dart.call("yf_plugin", "banner"))
    }
}
