/*
 * Sets up the whole application at launch: preferences and log file context first, then a crash
 * handler that wraps the previous default handler, and ad SDK initialisation. It then makes sure a
 * single Bluetooth media manager exists and attaches an active MediaSession to it, with transport
 * callbacks and an initial playing state. Last, it registers an activity lifecycle logger and
 * attaches the player manager to this application.
 */
package com.yf.yuji

import android.app.Application
import android.content.Context
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.util.Log

import c2.BluetoothMediaManager

import com.zenriria.AdConfig
import com.zenriria.YFSdk


import l3.ActivityLifecycleLogger
import l3.CrashHandlerWrapper
import l3.SdkInitCallback

import n3.PlayerManager

import q3.AppPrefs
import q3.MediaCallback
import q3.ThemeColor

import v0.LogFileManager

class TingshuApplication : Application() {
    private val logTag = "~~~~TingshuApplication~~~~"

    private val appId = "YOUR_YFSDK_APP_ID"
    override fun onCreate() {
        // 初始化AppPrefs
        AppPrefs.initialize(this)

        // ✅ 初始化 LogFileManager
        LogFileManager.appContext = applicationContext

        // ✅ 读取主题颜色
        val prefs = AppPrefs.sharedPreferences
        val themeName = prefs.getString("主题颜色", "默认粉") ?: "默认粉"
        val themeColor = ThemeColor.values().find { it.displayName == themeName } ?: ThemeColor.默认粉

        super.onCreate()

        // Whatever handler was installed before is passed into the wrapper, which becomes the new
        // default.
        val defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandlerWrapper(defaultExceptionHandler))

        // ✅ 初始化广告 SDK
        YFSdk.initSdk(this, AdConfig.Builder().appId(appId).build(), SdkInitCallback(this))

        // ✅ 播放器控制中心
        if (BluetoothMediaManager.instance == null) {
            BluetoothMediaManager.instance = BluetoothMediaManager(applicationContext)
        }
        val mediaManager = BluetoothMediaManager.instance!!
        val context = mediaManager.context
        val session = MediaSession(context, "TingshuMediaSession")
        mediaManager.mediaSession = session
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
        val stateBuilder = PlaybackState.Builder()
            .setActions(MediaCallback.SESSION_ACTIONS)
            .setState(PlaybackState.STATE_PLAYING, 0L, 1.0f)
        mediaManager.mediaSession?.setPlaybackState(stateBuilder.build())
        mediaManager.mediaSession?.setCallback(MediaCallback(mediaManager))
        // Activating the session lets it receive media button and transport control events under
        // the flags set above.
        mediaManager.mediaSession?.isActive = true
        Log.d("BluetoothMediaManager", "MediaSession已激活")
        Log.d("BluetoothMediaManager", "蓝牙媒体管理器初始化完成")

        registerActivityLifecycleCallbacks(ActivityLifecycleLogger())
        PlayerManager.attach(this)
    }
}
