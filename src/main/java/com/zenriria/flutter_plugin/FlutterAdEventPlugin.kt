package com.zenriria.flutter_plugin

import android.util.Log

import com.zenriria.YFSdk

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodChannel

/** Sends the ad events (load errors) to Dart on the "yf_plugin_event" channel. */
class FlutterAdEventPlugin: FlutterPlugin {
  override fun onAttachedToEngine(binding: FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "yf_plugin_event")
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel = null
  }

  companion object {
    // Static, because ADFlutterPlugin keeps no reference to this plug-in.
    private var channel: MethodChannel? = null

    /** A listener that reports the events of one ad load of [adType] to Dart. */
    fun listener(adType: String, adId: String) = object : YFSdk.AdListener {
      override fun onAdError(code: Int, message: String?) {
        Log.w("FlutterAdEventPlugin", "$adType $adId onAdError code=$code message=$message")
        channel?.invokeMethod("onAdError", mapOf("adType" to adType, "adId" to adId, "code" to code, "message" to message))
      }
    }
  }
}
