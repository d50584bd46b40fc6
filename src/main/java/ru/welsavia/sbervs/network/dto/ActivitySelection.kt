/*
 * Entity of type "activity_bundle" that nests a required list of Activity objects and an optional
 * color string.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi

@JsonApi(type = "activity_bundle")
class ActivitySelection : ActivityEntity() {
    @Json(name = "activities")
    lateinit var activities: List<Activity>

    @Json(name = "color")
    var color: String? = null
}
