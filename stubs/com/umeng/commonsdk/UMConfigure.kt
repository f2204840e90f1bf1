// Stand-in for the analytics SDK's com.umeng.commonsdk.UMConfigure (an analytics service, not
// rebuilt here): it records how it was started and sends nothing.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    private var logEnabled = false

    /** The app key given to [preInit], or null. */
    var preInitKey: String? = null
        private set

    /** True once [init] has run (full initialisation). */
    var isInit = false
        private set

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }

    @JvmStatic
    fun preInit(context: Context, appKey: String, channel: String) {
        preInitKey = appKey
        if (logEnabled) Log.d("UMConfigure", "preInit $appKey $channel")
    }

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        // Only sets the flag; the real init starts the analytics SDK with this key and channel.
        isInit = true
        if (logEnabled) Log.d("UMConfigure", "init $appKey $channel $deviceType")
    }
}
