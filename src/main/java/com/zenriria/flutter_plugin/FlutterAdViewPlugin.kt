package com.zenriria.flutter_plugin

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.zenriria.YFSdk

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/** Registers the native ad view that Dart shows as AndroidView(viewType: "yf_ad_view", creationParams: {"adId": …}). */
object FlutterAdViewPlugin {
  fun registerWith(binding: FlutterPluginBinding, activity: Activity) {
    binding.platformViewRegistry.registerViewFactory("yf_ad_view", object : PlatformViewFactory() {
      override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val container = FrameLayout(activity)
        val adId = (args as? Map<*, *>)?.get("adId") as? String
        if (adId != null) YFSdk.loadAd(activity, adId, FlutterAdEventPlugin.listener("adView", adId))
        return object : PlatformView {
          override fun getView(): View = container
          override fun dispose() = container.removeAllViews()
        }
      }
    })
  }
}
