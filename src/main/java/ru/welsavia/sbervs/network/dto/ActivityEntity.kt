/*
 * Open base for every activity entity subtype, each of which declares its own JSON:API type. image
 * and text may be null, while name is lateinit and required.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "activity_entity")
open class ActivityEntity : Resource() {
    @Json(name = "image")
    var image: String? = null

    @Json(name = "name")
    lateinit var name: String

    @Json(name = "text")
    var text: String? = null
}
