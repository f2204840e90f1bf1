/*
 * Checks that the application's analytics setup does only its pre-initialisation until consent is
 * stored, and completes when onCreate runs again with consent.
 */
package com.example.xinjieappyings

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = MyApplication::class)
class MyApplicationTest {
    @Test
    fun analyticsPreInitBeforeConsentAndFullInitAfter() {
        // Robolectric has run onCreate with no consent stored.
        assertEquals("YOUR_UMENG_APPKEY", UMConfigure.preInitKey)
        assertFalse(UMConfigure.isInit)
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // The flag uses the store name and "flutter." key prefix of Flutter's shared_preferences
        // plugin, so the native side reads what the Dart side would write. commit finishes before
        // onCreate reads it.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("flutter.umeng_privacy_agreed", true).commit()
        app.onCreate()
        assertTrue(UMConfigure.isInit)
    }
}
