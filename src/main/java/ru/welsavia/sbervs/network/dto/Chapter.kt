/*
 * Holds one chapter that Moshi decodes from JSON.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json

class Chapter {
    /**
     * The field is a non-null lateinit, so reading it before it is set throws.
     */
    @Json(name = "download_url_mp3")
    lateinit var mp3Url: String
    @Json(name = "name")
    var name: String? = null
    @Json(name = "order")
    var order: Int? = null
}
