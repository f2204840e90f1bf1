// Stand-in for the ad SDK's com.zenriria.AdConfig (an ad service, not rebuilt here): the settings
// given to YFSdk.initSdk, built with AdConfig.Builder().appId(…).build().
package com.zenriria

class AdConfig private constructor(val appId: String?) {
    class Builder {
        private var appId: String? = null

        fun appId(appId: String?): Builder = apply { this.appId = appId }

        fun build(): AdConfig = AdConfig(appId)
    }
}
