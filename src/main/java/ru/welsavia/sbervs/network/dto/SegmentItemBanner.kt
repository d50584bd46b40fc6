/*
 * Holds the four attributes of a segment_item_banner resource. All of them are lateinit, so
 * reading one the payload lacked throws instead of returning null.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "segment_item_banner")
class SegmentItemBanner : Resource() {
    @Json(name = "url")
    lateinit var url: String

    @Json(name = "image")
    lateinit var image: String

    @Json(name = "title")
    lateinit var title: String

    @Json(name = "description")
    lateinit var description: String
}
