// Stand-in for the ad SDK's com.zenriria.YFSdk (an ad service, not rebuilt here). It keeps the
// config it is started with and answers through the callbacks; it has no ads, so every ad load
// ends in AdListener.onAdError and nothing is ever shown.
package com.zenriria

import android.app.Activity
import android.content.Context

object YFSdk {
    /** Answer of [initSdk]: exactly one of the two is called. */
    interface InitCallback {
        fun success()
        fun fail(code: Int, message: String?)
    }

    /** Events of one ad load. */
    interface AdListener {
        fun onAdError(code: Int, message: String?)
    }

    /** The config of the last successful [initSdk]; null before it. */
    var config: AdConfig? = null
        private set

    @JvmStatic
    fun initSdk(context: Context?, config: AdConfig, callback: InitCallback) {
        if (context == null || config.appId.isNullOrBlank()) {
            callback.fail(-1, "context or appId missing")
            return
        }
        this.config = config
        callback.success()
    }

    /** Loads the ad of [adId] for [activity]; [extra] and [userId] go with a reward ad. */
    @JvmStatic
    fun loadAd(activity: Activity, adId: String, listener: AdListener, extra: Map<*, *>? = null, userId: String? = null) {
        if (config == null) listener.onAdError(-1, "sdk not initialised")
        else listener.onAdError(-2, "no ad")
    }
}
