/*
 * Defines an immutable feedback payload that Moshi writes under the listed JSON keys, with every
 * field required and non-null.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json

data class Feedback(
    @Json(name = "apiKey")
    val apiKey: String,
    @Json(name = "useridentifier")
    val useridentifier: String,
    @Json(name = "department")
    val department: String,
    @Json(name = "subject")
    val subject: String,
    @Json(name = "recipient")
    val recipient: String,
    @Json(name = "message")
    val message: String,
)
