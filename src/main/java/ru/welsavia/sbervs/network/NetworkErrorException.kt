package ru.welsavia.sbervs.network

import java.io.IOException

/**
 * No connection or a failed transfer. An IOException, so OkHttp and Retrofit deliver it as the
 * call's error.
 */
class NetworkErrorException(cause: Throwable? = null) : IOException(cause)
