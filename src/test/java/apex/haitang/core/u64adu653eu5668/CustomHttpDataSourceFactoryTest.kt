/*
 * Checks, against a local HTTP server, that a request property added on the factory is sent by
 * every data source the factory creates. It also checks that clearing the properties stops the
 * header on sources created later.
 */
package apex.haitang.core.u64adu653eu5668

import android.net.Uri
import androidx.media3.datasource.DataSpec
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CustomHttpDataSourceFactoryTest {
    @Test
    fun headerGoesWithEveryRequestUntilCleared() {
        val seen = mutableListOf<String?>()
        // Port 0 lets the system pick a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Records each request's Referer, null when absent. It answers with 16 bytes and their
        // exact length so that open succeeds.
        server.createContext("/a.mp3") { exchange ->
            seen.add(exchange.requestHeaders.getFirst("Referer"))
            val body = ByteArray(16)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val factory = CustomHttpDataSourceFactory()
            val spec = DataSpec(Uri.parse("http://127.0.0.1:${server.address.port}/a.mp3"))
            factory.addRequestProperty("Referer", "https://www.bilibili.com")
            // Two separate sources, each opened and closed; both must carry the header.
            repeat(2) {
                val source = factory.createDataSource()
                source.open(spec)
                source.close()
            }
            factory.clearRequestProperties()
            factory.createDataSource().run { open(spec); close() }
            assertEquals(listOf("https://www.bilibili.com", "https://www.bilibili.com"), seen.take(2))
            // The third request, made after clearRequestProperties, carried no Referer, so
            // getFirst gave null.
            assertNull(seen[2])
        } finally {
            // Stops at once, even when an assertion failed.
            server.stop(0)
        }
    }
}
