// Stand-in for the Flutter embedding's ActivityAware and ActivityPluginBinding
// (io.flutter.embedding.engine.plugins.activity), a host program that can't be had here.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * No activity-result or permission listeners, unlike Flutter's binding.
 */
interface ActivityPluginBinding {
    val activity: Activity
}
