/*
 * Groups optional context activities and extensions. Either may be null, and Context() leaves both
 * unset.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

class Context(
    @Json(name = "contextActivities") val contextActivities: ContextActivities? = null,
    @Json(name = "extensions") val extensions: ContextExtensions? = null)
