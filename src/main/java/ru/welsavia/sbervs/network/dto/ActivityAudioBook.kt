/*
 * Book subtype that inherits author and both download URLs, adding a required chapter list.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi

@JsonApi(type = "activity_audiobook")
class ActivityAudioBook : ActivityBook() {
    @Json(name = "chapters")
    lateinit var chapters: List<Chapter>
}
