/*
 * Reads the JSON field "origin" into ip.
 */
package ru.welsavia.sbervs.network.response

import com.squareup.moshi.Json

data class AnythingResponse(@Json(name = "origin") val ip: String)
