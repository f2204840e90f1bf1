package com.zenriria.flutter_plugin.reward

import android.app.Activity

import com.zenriria.YFSdk
import com.zenriria.flutter_plugin.FlutterAdEventPlugin

/** Loads a reward ad; extra and userId go to the SDK for the reward check. */
object RewardAd {
  fun init(activity: Activity, adId: String, extra: Map<*, *>? = null, userId: String? = null) {
    YFSdk.loadAd(activity, adId, FlutterAdEventPlugin.listener("reward", adId), extra, userId)
  }
}
