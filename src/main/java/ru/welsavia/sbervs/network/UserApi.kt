/*
 * Retrofit endpoint for user/, with the same path and reply type as ServerApi.getUser.
 */
package ru.welsavia.sbervs.network

import io.reactivex.Single
import moe.banana.jsonapi2.ObjectDocument
import retrofit2.Response
import retrofit2.http.GET
import ru.welsavia.sbervs.network.dto.User

interface UserApi {
    @GET("user/")
    fun getUser(): Single<Response<ObjectDocument<User>>>
}
