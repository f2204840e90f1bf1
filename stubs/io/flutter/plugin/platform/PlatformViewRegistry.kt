// Stand-in for the Flutter embedding's platform views (io.flutter.plugin.platform), a host program
// that can't be had here: factories of native views registered by type name; the host creates a
// view of a registered type as Dart's AndroidView would.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

/**
 * Unlike Flutter's factory, there is no args codec: create receives args as passed.
 */
abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /** False when [viewTypeId] is already registered. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    /**
     * Flutter's registry has no createView.
     */
    fun createView(viewTypeId: String, context: Context, viewId: Int, args: Any?): PlatformView? =
        factories[viewTypeId]?.create(context, viewId, args)
}
