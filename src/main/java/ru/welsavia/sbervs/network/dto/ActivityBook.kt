/*
 * Open book entity with an optional author and optional PDF and EPUB URLs; ActivityAudioBook
 * extends it, so those three fields are shared.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi

@JsonApi(type = "activity_book")
open class ActivityBook : ActivityEntity() {
    @Json(name = "author")
    var author: String? = null

    @Json(name = "download_url_pdf")
    var pdfUrl: String? = null

    @Json(name = "download_url_epub")
    var epubUrl: String? = null
}
