package playback

import android.os.Binder

/**
 * The binder AudioPlayerService hands to its clients.
 */
class PlaybackBinder : Binder()
