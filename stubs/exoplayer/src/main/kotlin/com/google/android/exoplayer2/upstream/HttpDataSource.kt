// Stand-in for ExoPlayer 2.9 (com.google.android.exoplayer2): only the members this app calls.
package com.google.android.exoplayer2.upstream

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** A [DataSource] that reads over HTTP with request headers. */
interface HttpDataSource : DataSource {
    fun setRequestProperty(name: String, value: String)

    /** Headers given to every source a factory creates. */
    class RequestProperties {
        private val properties = HashMap<String, String>()

        @Synchronized
        fun set(name: String, value: String) {
            properties[name] = value
        }

        @Synchronized
        fun getSnapshot(): Map<String, String> = HashMap(properties)
    }

    abstract class BaseFactory : DataSource.Factory {
        val defaultRequestProperties = RequestProperties()

        final override fun createDataSource(): HttpDataSource = createDataSourceInternal(defaultRequestProperties)

        protected abstract fun createDataSourceInternal(defaultRequestProperties: RequestProperties): HttpDataSource
    }

    /** Any failure of an HTTP read: connection trouble or a status outside 2xx. */
    open class HttpDataSourceException : IOException {
        val dataSpec: DataSpec

        constructor(message: String, dataSpec: DataSpec) : super(message) {
            this.dataSpec = dataSpec
        }

        constructor(cause: IOException, dataSpec: DataSpec) : super(cause) {
            this.dataSpec = dataSpec
        }
    }

    /** The server answered with a status outside 2xx. */
    class InvalidResponseCodeException(val responseCode: Int, dataSpec: DataSpec) :
        HttpDataSourceException("Response code: $responseCode", dataSpec)
}

/** Reads with HttpURLConnection (cross-protocol redirects are never followed here). */
class DefaultHttpDataSource(
    private val userAgent: String,
    private val connectTimeoutMillis: Int,
    private val readTimeoutMillis: Int,
    allowCrossProtocolRedirects: Boolean,
    private val defaultRequestProperties: HttpDataSource.RequestProperties?
) : BaseDataSource(true), HttpDataSource {

    private val headers = HashMap<String, String>()
    private var connection: HttpURLConnection? = null

    override fun setRequestProperty(name: String, value: String) {
        synchronized(headers) { headers[name] = value }
    }

    override fun openStream(dataSpec: DataSpec): Pair<InputStream, Long> = try {
        // HttpURLConnection follows redirects within one protocol and returns the 3xx otherwise.
        val opened = (URL(dataSpec.uri.toString()).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMillis
            readTimeout = readTimeoutMillis
            // The allowCrossProtocolRedirects argument is ignored here, whereas ExoPlayer's
            // DefaultHttpDataSource handles redirects itself and, when that flag is true, also
            // follows a switch between http and https.
            instanceFollowRedirects = true
            defaultRequestProperties?.getSnapshot()?.forEach { (name, value) -> setRequestProperty(name, value) }
            synchronized(headers) { headers.forEach { (name, value) -> setRequestProperty(name, value) } }
            // No Range header is built from the dataSpec's position or length, so the whole
            // resource is read from its start, unlike ExoPlayer, which requests that byte range.
            setRequestProperty("User-Agent", userAgent)
        }
        connection = opened
        val code = opened.responseCode
        if (code !in 200..299) {
            opened.disconnect()
            throw HttpDataSource.InvalidResponseCodeException(code, dataSpec)
        }
        opened.inputStream to opened.contentLengthLong
    } catch (e: IOException) {
        throw e as? HttpDataSource.HttpDataSourceException ?: HttpDataSource.HttpDataSourceException(e, dataSpec)
    }

    override fun readStream(stream: InputStream, buffer: ByteArray, offset: Int, readLength: Int): Int = try {
        stream.read(buffer, offset, readLength)
    } catch (e: IOException) {
        throw HttpDataSource.HttpDataSourceException(e, DataSpec(uri!!))
    }

    override fun close() {
        try {
            super.close()
        } finally {
            connection?.disconnect()
            connection = null
        }
    }

    companion object {
        const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000
        const val DEFAULT_READ_TIMEOUT_MILLIS = 8000
    }
}
