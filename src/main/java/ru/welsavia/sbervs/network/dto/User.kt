/*
 * Binds a user resource. The JSON key fio fills name, and every attribute is lateinit and
 * non-null.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "user")
class User : Resource() {
    @Json(name = "fio")
    lateinit var name: String

    @Json(name = "email")
    lateinit var email: String

    @Json(name = "avatar")
    lateinit var avatar: String
}
