/*
 * The object holds one OkHttpClient, built on first use and shared by every caller.
 */
package cloud

import okhttp3.OkHttpClient

/**
 * 阿里云盘授权请求共用的 HTTP 客户端
 */
object AliyunAuth {
    private val client = OkHttpClient()

    fun getClient(): OkHttpClient = client
}
