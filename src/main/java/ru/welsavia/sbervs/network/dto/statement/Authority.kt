/*
 * Describes the statement authority. All three fields have constant defaults, so Authority() with
 * no arguments yields the client's fixed agent identity.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

class Authority(@Json(name = "objectType") val objectType: String = "Agent",
                @Json(name = "mbox") val mbox: String = "mailto:hello@learninglocker.net",
                @Json(name = "name") val name: String = "Android client")
