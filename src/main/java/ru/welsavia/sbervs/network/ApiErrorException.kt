package ru.welsavia.sbervs.network

/**
 * A non-2xx answer of the API; code is the HTTP status.
 */
class ApiErrorException(val code: Int) : RuntimeException("API error $code")
