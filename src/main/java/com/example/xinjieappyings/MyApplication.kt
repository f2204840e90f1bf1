/*
 * Starts the analytics SDK at process start. It reads the app key and channel from the manifest
 * meta-data, then chooses full init or preInit from a consent flag. That flag lives in the
 * SharedPreferences file the Flutter shared_preferences plugin uses, so Dart keys appear with a
 * "flutter." prefix. Any exception in this path is logged and swallowed, so the app keeps starting
 * without the SDK.
 */
package com.example.xinjieappyings

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.umeng.commonsdk.UMConfigure

import io.flutter.app.FlutterApplication

/**
 * 自定义 Application 类
 * 用户未同意隐私政策前，只做预初始化；同意后做完整初始化
 */
class MyApplication : FlutterApplication() {
    
    override fun onCreate() {
        super.onCreate()
        
        // 初始化友盟 SDK（APP Key 从 AndroidManifest.xml 读取）
        try {
            // 从 AndroidManifest.xml 读取 APP Key 和渠道
            val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // If the meta-data or the key is missing, the literal key after ?: is passed on to the
            // SDK unchanged. The channel likewise falls back to "official".
            val appKey = appInfo.metaData?.getString("UMENG_APPKEY") ?: "YOUR_UMENG_APPKEY"
            val channel = appInfo.metaData?.getString("UMENG_CHANNEL") ?: "official"
            
            // 开启日志
            UMConfigure.setLogEnabled(true)
            
            // 检查隐私协议是否已同意
            val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // An unset flag reads as false, so a first launch takes the preInit branch. Consent
            // stored later in the session is only read here at the next process start.
            val agreed = prefs.getBoolean("flutter.umeng_privacy_agreed", false)
            
            if (agreed) {
                // 已同意 → 完整初始化
                UMConfigure.init(
                    this,
                    appKey,
                    channel,
                    UMConfigure.DEVICE_TYPE_PHONE,
                    null
                )
                // The app key is written to the debug log on success.
                android.util.Log.d("MyApplication", "✅ 友盟SDK完整初始化成功 - AppKey: $appKey, Channel: $channel")
            } else {
                // 未同意 → 预初始化
                UMConfigure.preInit(this, appKey, channel)
                android.util.Log.d("MyApplication", " 友盟SDK预初始化（合规模式）- 等待用户同意隐私政策")
            }
            
        } catch (e: Exception) {
            android.util.Log.e("MyApplication", "❌ 友盟SDK初始化失败", e)
        }
    }
}
