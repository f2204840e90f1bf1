/*
 * Each transport command is passed straight to PlayerManager. Play, pause and stop then publish a
 * fresh PlaybackState built from the fixed action set and PlayerManager's position at that moment.
 * Skip commands publish nothing, so the session keeps reporting whichever play, pause or stop
 * state was last set until the next of those commands.
 */
package q3

import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.util.Log

import c2.BluetoothMediaManager

import n3.PlayerManager

/**
 * The callback of the app's MediaSession: the commands that headset and Bluetooth buttons send
 * go to PlayerManager, and the session's state follows, so that the next play/pause key is read
 * against the right state.
 */
class MediaCallback(private val manager: BluetoothMediaManager) : MediaSession.Callback() {
    companion object {
        // 会话支持的操作：停止、暂停、播放、上一首、下一首、播放/暂停
        const val SESSION_ACTIONS = PlaybackState.ACTION_STOP or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_PLAY or PlaybackState.ACTION_SKIP_TO_PREVIOUS or
            PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_PLAY_PAUSE
    }

    override fun onPlay() {
        Log.d("BluetoothMediaManager", "MediaSession 播放")
        PlayerManager.setPlaying(true)
        updateState(PlaybackState.STATE_PLAYING)
    }

    override fun onPause() {
        Log.d("BluetoothMediaManager", "MediaSession 暂停")
        PlayerManager.setPlaying(false)
        updateState(PlaybackState.STATE_PAUSED)
    }

    /**
     * No state is published here, so the session keeps its last play/pause state and position.
     */
    override fun onSkipToNext() {
        Log.d("BluetoothMediaManager", "MediaSession 下一曲")
        PlayerManager.playNext()
    }

    override fun onSkipToPrevious() {
        Log.d("BluetoothMediaManager", "MediaSession 上一曲")
        PlayerManager.playPrevious()
    }

    override fun onStop() {
        Log.d("BluetoothMediaManager", "MediaSession 停止")
        PlayerManager.stop()
        updateState(PlaybackState.STATE_STOPPED)
    }

    /**
     * Speed is always reported as 1.0. With no mediaSession the safe call does nothing, and the
     * update is lost.
     */
    private fun updateState(state: Int) {
        // The actions stay those TingshuApplication gave the session.
        manager.mediaSession?.setPlaybackState(
            PlaybackState.Builder()
                .setActions(SESSION_ACTIONS)
                .setState(state, PlayerManager.currentPosition, 1.0f)
                .build()
        )
    }
}
