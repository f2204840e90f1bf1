/*
 * Keeps one header map and mirrors it into a Media3 DefaultHttpDataSource.Factory, so data sources
 * created afterwards send those headers by default. Each of the three synchronized mutators
 * changes the map and then pushes all of it to the inner factory, while createDataSource only
 * delegates.
 */
package apex.haitang.core.u64adu653eu5668

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource

/**
 * The HTTP source factory of the Media3 service: a header set through 设置请求头 goes with every
 * request the player makes, until 清除请求头.
 */
@UnstableApi
class CustomHttpDataSourceFactory : HttpDataSource.Factory {
    private val requestProperties = HashMap<String, String>()
    /**
     * Allows redirects that switch between http and https.
     */
    private val factory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)

    @Synchronized
    fun addRequestProperty(key: String, value: String) {
        requestProperties[key] = value
        factory.setDefaultRequestProperties(requestProperties)
    }

    @Synchronized
    fun clearRequestProperties() {
        requestProperties.clear()
        factory.setDefaultRequestProperties(requestProperties)
    }

    @Synchronized
    override fun setDefaultRequestProperties(defaultRequestProperties: Map<String, String>): HttpDataSource.Factory {
        // Merges into the current headers rather than replacing them.
        requestProperties.putAll(defaultRequestProperties)
        factory.setDefaultRequestProperties(requestProperties)
        return this
    }

    override fun createDataSource(): HttpDataSource = factory.createDataSource()
}
