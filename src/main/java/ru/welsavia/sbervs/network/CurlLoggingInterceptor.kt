/*
 * OkHttp interceptor that builds one curl line from the method, every header, the body and the
 * URL. It logs that line, then passes the request on unchanged.
 */
package ru.welsavia.sbervs.network

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer

/**
 * Logs each request as a curl command line that repeats it.
 */
class CurlLoggingInterceptor(private val logger: HttpLoggingInterceptor.Logger) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // For example, a GET with one header gives: curl -X GET -H "Accept: v" "<url>".
        val curl = StringBuilder("curl -X ").append(request.method())
        val headers = request.headers()
        for (i in 0 until headers.size()) {
            curl.append(" -H \"").append(headers.name(i)).append(": ").append(headers.value(i)).append('"')
        }
        // Content-Type belongs to the body rather than to the request headers, so it is appended
        // separately.
        request.body()?.let { body ->
            body.contentType()?.let { curl.append(" -H \"Content-Type: ").append(it).append('"') }
            // The body is copied into an in-memory buffer and read as UTF-8 text for the --data
            // argument.
            val buffer = Buffer()
            body.writeTo(buffer)
            curl.append(" --data '").append(buffer.readUtf8()).append('\'')
        }
        curl.append(" \"").append(request.url()).append('"')
        logger.log(curl.toString())
        return chain.proceed(request)
    }
}
