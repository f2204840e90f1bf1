/*
 * Hosts the Flutter UI and declares the activity's lifecycle hooks, Flutter engine setup,
 * picture-in-picture controls, log filtering, notch display handling, multicast lock and secret
 * lookups as external methods, so their bodies are native rather than Kotlin. The only Kotlin
 * logic is PipActionReceiver, which turns a PiP button broadcast into a method name and sends it
 * to Flutter as "onPipAction" over pipMethodChannel. None of the Kotlin bodies here assign the
 * nullable receiver, channel, bridge or lock fields or the three pip flags.
 */
package com.example.xinjieappyings

import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.Bundle

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import npdcc0.DtcLoader
import npdcc0.hidden.Hidden0

class MainActivity: FlutterActivity() {
    private val PIP_CHANNEL = "com.iosflu.pip"
    private val CONFIG_CHANNEL = "com.iosflu.config"
    private val EXO_CHANNEL = "com.iosflu.exo_player"
    private val DLNA_CHANNEL = "com.iosflu.dlna"
    /**
     * These action strings must match the ones onReceive compares. For example, an intent carrying
     * ACTION_PIP_PAUSE reaches Flutter as "pause".
     */
    private val ACTION_PIP_PLAY = "com.iosflu.pip.PLAY"
    private val ACTION_PIP_PAUSE = "com.iosflu.pip.PAUSE"
    private val ACTION_PIP_PREV = "com.iosflu.pip.PREV"
    private val ACTION_PIP_NEXT = "com.iosflu.pip.NEXT"

    private var pipActionReceiver: BroadcastReceiver? = null
    private var pipMethodChannel: MethodChannel? = null
    /**
     * Defaults of true mean play state, previous and next all start as available until something
     * changes them.
     */
    private var pipIsPlaying = true
    private var pipHasPrev = true
    private var pipHasNext = true
    private var exoBridge: ExoPlayerBridge? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var dlnaMethodChannel: MethodChannel? = null
    private var configMethodChannel: MethodChannel? = null

    companion object {
        // 注册本类的 native 方法
        init {
            // Runs once, when the class is first initialised, so before any instance exists or any
            // external method below is invoked.
            DtcLoader.registerNativesForClass(0, MainActivity::class.java)
            Hidden0.special_clinit_0_280(MainActivity::class.java)
        }
    }

    /** 获取密钥 */
    private external fun getSecureSecretKey(): String

    external override fun onCreate(savedInstanceState: Bundle?)

    external override fun configureFlutterEngine(flutterEngine: FlutterEngine)

    /** 注册 PiP 广播接收器 */
    private external fun registerPipReceiver()

    /** 构建 PiP 动作按钮列表 */
    private external fun buildPipActions(isPlaying: Boolean, hasPrevious: Boolean, hasNext: Boolean): List<RemoteAction>

    /** 创建单个 PiP 动作按钮 */
    private external fun createPipAction(action: String, iconResId: Int, title: String, enabled: Boolean): RemoteAction

    /** PiP 模式变化时调用 */
    external override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration?)

    /** Home 键触发 PiP（系统级画中画） */
    external override fun onUserLeaveHint()

    /** 更新 PiP 控制按钮状态（PiP 模式下动态更新） */
    private external fun updatePipActionsIfNeeded()

    /** 广播接收器：接收 PiP 按钮点击，转发给 Flutter 层 */
    inner class PipActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or one without an action is ignored.
            val action = intent?.action ?: return
            // Any action other than the four PiP strings returns without telling Flutter.
            val method = when (action) {
                ACTION_PIP_PLAY -> "play"
                ACTION_PIP_PAUSE -> "pause"
                ACTION_PIP_PREV -> "previous"
                ACTION_PIP_NEXT -> "next"
                else -> return
            }
            // If pipMethodChannel is still null, the click is dropped silently.
            pipMethodChannel?.invokeMethod("onPipAction", method)
        }
    }

    /** 过滤系统 Log */
    private external fun setupLogFilter()

    /** 设置刘海屏/挖孔屏支持 */
    private external fun enableFullScreenForNotch()

    external override fun onDestroy()

    /** 获取加密配置 URL */
    private external fun getSecureConfigUrl(): String

    /** 获取 AES 密钥 */
    private external fun getSecureAesKey(): String

    /** 启用 WiFi Multicast 锁 */
        private external fun acquireMulticastLock(): Boolean

    /** 释放 WiFi Multicast 锁 */
    private external fun releaseMulticastLock()

}
