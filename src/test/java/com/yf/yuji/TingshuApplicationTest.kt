/*
 * Checks that Robolectric creates the manifest's TingshuApplication and that its onCreate has
 * already installed the crash handler, configured the ad SDK and activated the Bluetooth media
 * session before any activity exists.
 */
package com.yf.yuji

import c2.BluetoothMediaManager

import com.zenriria.YFSdk

import l3.CrashHandlerWrapper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** TingshuApplication.onCreate runs whole before any activity. */
@RunWith(RobolectricTestRunner::class)
class TingshuApplicationTest {
    @Test
    fun onCreateInstallsCrashHandlerAdSdkAndActiveMediaSession() {
        assertTrue(RuntimeEnvironment.getApplication() is TingshuApplication)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashHandlerWrapper)
        assertEquals("YOUR_YFSDK_APP_ID", YFSdk.config?.appId)
        // Either !! fails the test if the manager or its session was never created.
        assertTrue(BluetoothMediaManager.instance!!.mediaSession!!.isActive)
    }
}
