package l3

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import n3.PlayerManager

/**
 * The values and the action that its callers take from it by number: 3 SearchActivity's HTTP
 * client, 4 SlidePlayerActivity's previous-track click, 5 SplashActivity's client for the app's
 * server (config and update check).
 */
class LazyFactory(private val id: Int) : () -> Any {
    override fun invoke(): Any = when (id) {
        3 -> OkHttpClient()
        4 -> PlayerManager.playPrevious()
        5 -> OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
        else -> Unit
    }
}
