/*
 * A bound service that hands out a PlaybackBinder. On Android 8 and later it also registers the
 * low-importance notification channel used for playback. It returns START_STICKY from start
 * commands, so the system recreates it after killing it.
 */
package com.yf.yuji.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import com.yf.yuji.R
import com.yf.yuji.model.PlaylistItemType

import playback.PlaybackBinder

class AudioPlayerService : Service() {

    // 使用PlaybackBinder作为binder实现
    private val binder = PlaybackBinder()

    private val playlistItemType = PlaylistItemType.AUDIO_BOOK

    override fun onCreate() {
        super.onCreate()
        
        // 适配不同Android版本的通知渠道创建
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id, name and description come from string resources. IMPORTANCE_LOW
            // shows notifications without sound, and setShowBadge(false) hides the launcher badge.
            val channel = NotificationChannel(
                getString(R.string.playback_channel_id),
                getString(R.string.playback_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = getString(R.string.playback_channel_description)
            channel.setShowBadge(false)
            
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        // Every bind returns the same binder instance created with the service.
        return binder
    }

    /**
     * The intent, flags and startId are not read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 确保服务长期运行
        return START_STICKY
    }
}
