// Stand-in for the Flutter embedding's io.flutter.view.TextureRegistry, a host program that can't
// be had here: the surface textures that native players render into.
package io.flutter.view

import android.graphics.SurfaceTexture

/**
 * Flutter's registry also has registerSurfaceTexture.
 */
interface TextureRegistry {
    fun createSurfaceTexture(): SurfaceTextureEntry

    interface SurfaceTextureEntry {
        fun surfaceTexture(): SurfaceTexture
        fun id(): Long
        fun release()
    }
}
