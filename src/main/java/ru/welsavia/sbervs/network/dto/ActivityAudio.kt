/*
 * Audio entity whose required download_url must be present before it is read.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi

@JsonApi(type = "activity_audio")
class ActivityAudio : ActivityEntity() {
    @Json(name = "download_url")
    lateinit var downloadUrl: String
}
