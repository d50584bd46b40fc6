/*
 * Unwraps Retrofit responses carried by RxJava Singles into their bodies or into completion. Any
 * unsuccessful status is turned into ApiErrorException carrying the HTTP code.
 */
package ru.welsavia.sbervs.extension

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Response
import ru.welsavia.sbervs.network.ApiErrorException

@Suppress("UNCHECKED_CAST")
fun <D, R : Response<D>> Single<R>.handleApiResponse(): Single<D> = map { response ->
    if (!response.isSuccessful) {
        throw ApiErrorException(response.code())
    }
    response.body() as D
}

/**
 * The distinct JVM name avoids a clash with the extension above, which compiles to the same static
 * signature.
 */
@JvmName("handleApiResponseOf")
fun <D, R : Response<D>> handleApiResponse(single: Single<R>): Single<D> = single.handleApiResponse()

/**
 * The body is ignored, so only the status decides whether the Completable completes or errors.
 */
@JvmName("handleApiResponseAsCompletable")
fun Single<Response<Unit>>.handleApiResponse(): Completable = doOnSuccess { response ->
    if (!response.isSuccessful) {
        throw ApiErrorException(response.code())
    }
}.toCompletable()
