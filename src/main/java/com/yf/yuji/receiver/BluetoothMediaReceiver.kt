/*
 * Turns media-button and audio-becoming-noisy broadcasts into calls on PlayerManager. For
 * ACTION_MEDIA_BUTTON it reads the KeyEvent from the intent extras and shows a toast with the key
 * code for every event, both down and up, but acts only on key-down. Headset-hook presses are
 * grouped by time into single, double and triple presses, using counters kept in the companion
 * object. The other media keys map straight onto toggle, next, previous, seek, play, pause and
 * stop.
 */
package com.yf.yuji.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.widget.Toast

import n3.PlayerManager

class BluetoothMediaReceiver : android.content.BroadcastReceiver() {
    // A new receiver may take each broadcast, so the presses are counted here.
    companion object {
        /**
         * Zero-based press count: 0 is a single press, 1 a double, 2 a triple. Counts of 3 or more
         * match no branch, so they do nothing.
         */
        private var hookPresses = 0
        /**
         * Starts at -1000 so the first press is always at least 1000 after it. That gap exceeds
         * the 500 window, so the first press counts as a single press.
         */
        private var lastHookTime = -1000L
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A broadcast missing its context or intent is ignored.
        if (context == null || intent == null) return
        
        Log.d("BluetoothMediaReceiver", "收到广播: ${intent.action}")
        
        when (intent.action) {
            Intent.ACTION_MEDIA_BUTTON -> {
                // On API 33 and later, the typed overload of getParcelableExtra is used. Older
                // versions fall back to the deprecated untyped call.
                val keyEvent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                }
                
                // A media-button intent with no KeyEvent extra does nothing.
                keyEvent?.let { event ->
                    val keyCodeName = when (event.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "MEDIA_PLAY_PAUSE"
                        KeyEvent.KEYCODE_MEDIA_NEXT -> "MEDIA_NEXT"
                        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "MEDIA_PREVIOUS"
                        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "MEDIA_FAST_FORWARD"
                        KeyEvent.KEYCODE_MEDIA_REWIND -> "MEDIA_REWIND"
                        KeyEvent.KEYCODE_MEDIA_STOP -> "MEDIA_STOP"
                        KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> "MEDIA_SKIP_FORWARD"
                        KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> "MEDIA_SKIP_BACKWARD"
                        KeyEvent.KEYCODE_MEDIA_PAUSE -> "MEDIA_PAUSE"
                        KeyEvent.KEYCODE_MEDIA_PLAY -> "MEDIA_PLAY"
                        KeyEvent.KEYCODE_MEDIA_RECORD -> "MEDIA_RECORD"
                        KeyEvent.KEYCODE_HEADSETHOOK -> "HEADSETHOOK"
                        KeyEvent.KEYCODE_MEDIA_CLOSE -> "MEDIA_CLOSE"
                        KeyEvent.KEYCODE_MEDIA_EJECT -> "MEDIA_EJECT"
                        KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> "MEDIA_AUDIO_TRACK"
                        KeyEvent.KEYCODE_MEDIA_TOP_MENU -> "MEDIA_TOP_MENU"
                        KeyEvent.KEYCODE_MEDIA_STEP_FORWARD -> "MEDIA_STEP_FORWARD"
                        KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD -> "MEDIA_STEP_BACKWARD"
                        else -> "未知按键"
                    }
                    
                    // 显示按键代码信息
                    Toast.makeText(context, "键代码: ${event.keyCode} ($keyCodeName)", Toast.LENGTH_SHORT).show()
                    
                    // Each press arrives as a down event and an up event. Acting only on
                    // ACTION_DOWN keeps one press from firing twice.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        Log.d("BluetoothMediaReceiver", "媒体按钮事件: keyCode=${event.keyCode}, repeatCount=${event.repeatCount}")
                        
                        // Keys that have a name in the table above but no branch here, such as
                        // MEDIA_RECORD or MEDIA_EJECT, only produce the toast and the log line.
                        when (event.keyCode) {
                            // Presses less than 500 ms apart count as one multi-press; only
                            // counts 0, 1 and 2 are mapped, and the repeats of a held button
                            // (repeatCount above 0) do nothing.
                            KeyEvent.KEYCODE_HEADSETHOOK -> if (event.repeatCount == 0) {
                                // 耳机中间按钮：根据连按次数判断单击/双击/三击
                                hookPresses = if (event.eventTime - lastHookTime < 500) hookPresses + 1 else 0
                                lastHookTime = event.eventTime
                                // Each press acts at once; nothing waits to see whether another
                                // press follows. Presses at eventTime 1000, 1300 and 1700 give
                                // counts 0, 1 and 2, so they run togglePlayPause, then playNext,
                                // then playPrevious. A press 600 after the last one resets the
                                // count to 0.
                                when (hookPresses) {
                                    0 -> {
                                        // 单击：播放/暂停
                                        Log.d("BluetoothMediaReceiver", "耳机单击 - 播放/暂停")
                                        PlayerManager.togglePlayPause()
                                    }
                                    1 -> {
                                        // 双击：下一曲
                                        Log.d("BluetoothMediaReceiver", "耳机双击 - 下一曲")
                                        PlayerManager.playNext()
                                    }
                                    2 -> {
                                        // 三击：上一曲
                                        Log.d("BluetoothMediaReceiver", "耳机三击 - 上一曲")
                                        PlayerManager.playPrevious()
                                    }
                                }
                            }
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                // 播放/暂停按钮
                                Log.d("BluetoothMediaReceiver", "播放/暂停按钮")
                                PlayerManager.togglePlayPause()
                            }
                            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                                // 下一曲按钮
                                Log.d("BluetoothMediaReceiver", "下一曲按钮")
                                PlayerManager.playNext()
                            }
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                                // 上一曲按钮
                                Log.d("BluetoothMediaReceiver", "上一曲按钮")
                                PlayerManager.playPrevious()
                            }
                            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                                // 快进按钮
                                Log.d("BluetoothMediaReceiver", "快进按钮")
                                // Seeks 10000 ahead of currentPosition. No upper bound is applied
                                // in this method.
                                PlayerManager.seekTo(PlayerManager.currentPosition + 10000)
                            }
                            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                                // 快退按钮
                                Log.d("BluetoothMediaReceiver", "快退按钮")
                                // maxOf keeps the target at 0 or above. For example, a position of
                                // 4000 seeks to 0 rather than -6000.
                                PlayerManager.seekTo(maxOf(0L, PlayerManager.currentPosition - 10000))
                            }
                            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                // 播放按钮
                                Log.d("BluetoothMediaReceiver", "播放按钮")
                                // Unlike PLAY_PAUSE, the PLAY and PAUSE keys pass an explicit
                                // state to setPlaying instead of toggling.
                                PlayerManager.setPlaying(true)
                            }
                            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                // 暂停按钮
                                Log.d("BluetoothMediaReceiver", "暂停按钮")
                                PlayerManager.setPlaying(false)
                            }
                            KeyEvent.KEYCODE_MEDIA_STOP -> {
                                // 停止按钮
                                Log.d("BluetoothMediaReceiver", "停止按钮")
                                PlayerManager.stop()
                            }
                        }
                    }
                }
            }
            // The system sends this broadcast when audio is about to move to the built-in speaker,
            // for example when headphones are unplugged.
            AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                // 耳机断开：暂停播放
                Log.d("BluetoothMediaReceiver", "耳机断开，暂停播放")
                PlayerManager.setPlaying(false)
            }
        }
    }
}
