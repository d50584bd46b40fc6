/*
 * Moshi maps the four "resultExt:"-prefixed JSON keys onto nullable strings, so any key absent
 * from the JSON stays null.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

class ResultExtensions(
    @Json(name = "resultExt:paused") val pausedTimeInSeconds: String? = null,
    @Json(name = "resultExt:resumed") val resumedTimeInSeconds: String? = null,
    @Json(name = "resultExt:from") val fromTimeInSeconds: String? = null,
    @Json(name = "resultExt:to") val toTimeInSeconds: String? = null
)
