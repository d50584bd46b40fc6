/*
 * Video entity whose download URL may be null. Its required "type" key must match one of the four
 * enum names, otherwise Moshi rejects the payload.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi

@JsonApi(type = "activity_video")
class ActivityVideo : ActivityEntity() {
    @Json(name = "download_url")
    var downloadUrl: String? = null

    @Json(name = "type")
    lateinit var videoType: Type

    /**
     * Each constant is matched to its lowercase JSON name, for example "medialibrary" to
     * MEDIALIBRARY.
     */
    enum class Type {
        @Json(name = "youtube")
        YOUTUBE,

        @Json(name = "file")
        FILE,

        @Json(name = "vimeo")
        VIMEO,

        @Json(name = "medialibrary")
        MEDIALIBRARY
    }
}
