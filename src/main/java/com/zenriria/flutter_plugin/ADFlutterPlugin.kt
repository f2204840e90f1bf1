/*
 * Flutter plugin on channel "yf_plugin" that lets Dart initialise the ad SDK and start
 * interstitial and reward ads. onAttachedToEngine must run first: it creates the channel, stores
 * the application context and binding, and attaches a FlutterAdEventPlugin. The activity callbacks
 * keep mActivity current. Ad calls need mActivity and reply "Activity unavailable" when it is
 * null. Ad calls reply with a String status as soon as the ad is started, while init replies a
 * Boolean once, from the SDK callback.
 */
package com.zenriria.flutter_plugin

import android.app.Activity
import android.util.Log

import com.zenriria.AdConfig
import com.zenriria.YFSdk
import com.zenriria.flutter_plugin.reward.RewardAd
import com.zenriria.flutter_plugin.unifiedInterstitial.UnifiedInterstitialAd

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.concurrent.atomic.AtomicBoolean

/** ADFlutterPlugin */
class ADFlutterPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private var mActivity: Activity? = null
  private var applicationContext: android.content.Context? = null
  private var mFlutterPluginBinding: FlutterPluginBinding? = null
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "yf_plugin")
    channel.setMethodCallHandler(this)
    applicationContext = flutterPluginBinding.applicationContext
     mFlutterPluginBinding = flutterPluginBinding

       // A fresh FlutterAdEventPlugin is attached and not kept, so nothing here detaches it later.
       FlutterAdEventPlugin().onAttachedToEngine(flutterPluginBinding)
  }
 

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }
      "init" -> {
        val appId = call.argument<String>("appId")
        Log.e("flutter","onMethodCall: "+appId)
        // A null or blank appId answers false without calling the SDK.
        if (appId.isNullOrBlank()) {
          result.success(false)
          return
        }
        val adConfig = AdConfig.Builder()
          .appId(appId)
          .build()
        // Shared by both callbacks so only the first of success or fail answers Flutter, because
        // replying twice to one Result throws.
        val hasReplied = AtomicBoolean(false)
        YFSdk.initSdk(applicationContext, adConfig, object : YFSdk.InitCallback {
          override fun success() {
            replyOnce(hasReplied, result, true)
          }

          override fun fail(code: Int, message: String?) {
            Log.w("ADFlutterPlugin", "initSdk fail code=$code message=$message")
            replyOnce(hasReplied, result, false)
          }
        })
      }

      "interstitial" -> {
        val adId = call.argument<String>("adId") 
        Log.e("flutter","onMethodCall"+adId)
        if (adId != null) {
          // Read once into a local so the null check and the init call see the same activity.
          val activity = mActivity
          if (activity == null) {
            result.success("Activity unavailable")
            return
          }
          UnifiedInterstitialAd.init(activity, adId)
          result.success("started")
        } else {
          // Errors are returned through success as text, not through result.error, so Dart must
          // inspect the returned string.
          result.success("广告位ID不能为空")
        }
      }
"reward" -> {
        Log.e("flutter","onMethodCall")
        val adId = call.argument<String>("adId") 
        val extra = call.argument<Map<*, *>>("extra") 
        // A missing userId is sent as the literal "userId".
        val userId = call.argument<String>("userId") ?: "userId"
        Log.e("flutter","onMethodCall:"+adId+","+extra+","+userId+" ")
        if (adId != null) {
          val activity = mActivity
          if (activity == null) {
            result.success("Activity unavailable")
            return
          }
          // Without extra, the two-argument overload is used, so no user id is passed either.
          if (extra != null) {
            RewardAd.init(activity, adId, extra, userId)
          } else {
            RewardAd.init(activity, adId)
          }
         
          result.success("started")
        } else {
          result.success("广告位ID不能为空")
        }
      }


      else -> {
        // Unknown method names reach Dart as a missing-implementation result.
        result.notImplemented() 
      }
    }
  }

  companion object {
    private fun replyOnce(hasReplied: AtomicBoolean, result: Result, value: Boolean) {
      // compareAndSet lets only the first caller through. For example, if success answers true and
      // fail fires afterwards, fail's false is only logged.
      if (hasReplied.compareAndSet(false, true)) {
        result.success(value)
      } else {
        Log.w("ADFlutterPlugin", "init callback ignored after reply submitted: $value")
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    // Clearing the handler stops further calls from reaching this instance.
    channel.setMethodCallHandler(null)
  }


  //////////////////////////////////////////////////////////////////
  ///  ActivityAware methods
  //////////////////////////////////////////////////////////////////
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    mActivity = binding.activity
    // The !! requires onAttachedToEngine to have stored the binding first, or this throws.
    // Registration happens only here, not on reattach after a config change.
    FlutterAdViewPlugin.registerWith(mFlutterPluginBinding!!, mActivity!!)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // Between this and the reattach, ad calls answer "Activity unavailable".
    mActivity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    mActivity = binding.activity 
  }

  override fun onDetachedFromActivity() {
    mActivity = null
  }
}
