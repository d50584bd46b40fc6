/*
 * Posts a Feedback body to feedback/; the raw Response wrapper keeps the HTTP status for checking.
 */
package ru.welsavia.sbervs.network

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import ru.welsavia.sbervs.network.dto.Feedback

interface FeedbackApi {
    @POST("feedback/")
    fun sendFeedback(@Body feedback: Feedback): Single<Response<Unit>>
}
