// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine (with its
// DartExecutor and FlutterRenderer), a host program that can't be had here. No Dart runs: the host
// delivers method calls with DartExecutor.deliver and sees the platform's calls through
// DartExecutor.dartHandler.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.view.TextureRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val renderer = FlutterRenderer()
    val platformViewRegistry = PlatformViewRegistry()
    val plugins = Plugins(context.applicationContext)

    inner class Plugins(private val appContext: Context) {
        private val attached = ArrayList<FlutterPlugin>()
        private var activityBinding: ActivityPluginBinding? = null

        fun add(plugin: FlutterPlugin) {
            // A plugin added twice is attached twice; the real registry ignores a plugin class it
            // already has.
            attached.add(plugin)
            plugin.onAttachedToEngine(
                FlutterPlugin.FlutterPluginBinding(appContext, dartExecutor, renderer, platformViewRegistry)
            )
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        fun attachToActivity(activity: Activity) {
            val binding = object : ActivityPluginBinding {
                override val activity = activity
            }
            // An earlier binding is dropped without onDetachedFromActivity, which the real engine
            // calls first.
            activityBinding = binding
            attached.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        // Runs even with no activity attached; the real engine then only logs an error.
        fun detachFromActivity() {
            activityBinding = null
            attached.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        }
    }
}

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Stands in for the Dart side: gets each call that the platform sends, with its channel. */
    var dartHandler: ((channel: String, call: MethodCall) -> Unit)? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        dartHandler?.invoke(channel, call)
    }

    /** Delivers [call] on [channel] as Dart would; a channel with no handler is not implemented. */
    fun deliver(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class FlutterRenderer : TextureRegistry {
    private var nextId = 0L

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextId++
        val texture = SurfaceTexture(id.toInt())
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun surfaceTexture() = texture
            override fun id() = id
            override fun release() = texture.release()
        }
    }
}
