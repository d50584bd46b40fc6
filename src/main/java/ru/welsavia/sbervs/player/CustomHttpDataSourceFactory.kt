/*
 * Creates DefaultHttpDataSource instances with a fixed user agent, timeouts, redirect setting and
 * extra headers. HttpDataSource.BaseFactory passes its default request properties into
 * createDataSourceInternal, which then attaches the optional transfer listener and sets each
 * header on the new source.
 */
package ru.welsavia.sbervs.player

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener

class CustomHttpDataSourceFactory(
    private val userAgent: String,
    private val listener: TransferListener?,
    private val connectTimeoutMillis: Int,
    private val readTimeoutMillis: Int,
    private val allowCrossProtocolRedirects: Boolean,
    private val headers: Map<String, String>
) : HttpDataSource.BaseFactory() {

    constructor(userAgent: String, headers: HashMap<String, String>) : this(userAgent, null, headers) {}

    /**
     * Uses DefaultHttpDataSource's default connect and read timeouts and allows no redirects
     * between http and https.
     */
    constructor(userAgent: String, listener: TransferListener?, headers: Map<String, String>) : this(
        userAgent,
        listener,
        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS,
        false,
        headers
    )

    override fun createDataSourceInternal(defaultRequestProperties: HttpDataSource.RequestProperties): DefaultHttpDataSource {
        val dataSource = DefaultHttpDataSource(
            userAgent,
            connectTimeoutMillis,
            readTimeoutMillis,
            allowCrossProtocolRedirects,
            defaultRequestProperties
        )
        listener?.let { dataSource.addTransferListener(it) }
        // Each header is set on the new source, not in the defaultRequestProperties shared by
        // every source of this factory, so the change stays with this one source.
        for ((key, value) in headers) {
            dataSource.setRequestProperty(key, value)
        }
        return dataSource
    }
}
