/*
 * OkHttp interceptor that sets the Accept header of every request to a string resource, replacing
 * any Accept value already present.
 */
package ru.welsavia.sbervs.network

import okhttp3.Interceptor
import okhttp3.Response
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.system.ResourceHelper

class AcceptHeadersInterceptor(private val resourceHelper: ResourceHelper) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("Accept", resourceHelper.getString(R.string.accept_header_value))
            .build()
    )
}
