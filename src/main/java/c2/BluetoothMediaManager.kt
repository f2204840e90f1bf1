/*
 * Has no behavior of its own: both the session and the shared instance are plain mutable fields
 * that stay null until something outside sets them.
 */
package c2

import android.content.Context
import android.media.session.MediaSession

/**
 * Holds the app's MediaSession for headset and Bluetooth media buttons; TingshuApplication creates
 * the one instance and gives it the session.
 */
class BluetoothMediaManager(val context: Context) {
    var mediaSession: MediaSession? = null

    companion object {
        var instance: BluetoothMediaManager? = null
    }
}
