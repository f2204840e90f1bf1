package com.zenriria.flutter_plugin.unifiedInterstitial

import android.app.Activity

import com.zenriria.YFSdk
import com.zenriria.flutter_plugin.FlutterAdEventPlugin

/** Loads an interstitial ad. */
object UnifiedInterstitialAd {
  fun init(activity: Activity, adId: String) {
    YFSdk.loadAd(activity, adId, FlutterAdEventPlugin.listener("interstitial", adId))
  }
}
