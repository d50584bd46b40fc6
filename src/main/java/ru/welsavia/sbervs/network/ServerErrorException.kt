/*
 * Runtime exception type that only wraps a cause.
 */
package ru.welsavia.sbervs.network

class ServerErrorException(cause: Throwable) : RuntimeException(cause)
