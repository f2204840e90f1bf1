/*
 * Only creates AudioPlayerService, without starting it, and checks that creation alone registers
 * its notification channel.
 */
package com.yf.yuji.service

import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AudioPlayerServiceTest {
    @Test
    fun createsItsNotificationChannel() {
        val controller = Robolectric.buildService(AudioPlayerService::class.java).create()
        val service = controller.get()
        // getNotificationChannel gives null for an unknown id, so a missing channel fails at
        // channel.name rather than at the assertion.
        val channel = (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotificationChannel("audio_player_channel")
        assertEquals("音频播放", channel.name)
    }
}
