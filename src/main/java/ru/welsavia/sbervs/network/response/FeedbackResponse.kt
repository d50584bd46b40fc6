/*
 * A JSON:API resource of type "response", whose attributes Moshi fills through the jsonapi2
 * adapter after construction.
 */
package ru.welsavia.sbervs.network.response

import com.squareup.moshi.Json

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "response")
class FeedbackResponse : Resource() {
    /**
     * Reading any of these lateinit fields before they are set throws
     * UninitializedPropertyAccessException.
     */
    @Json(name = "code") lateinit var code: String
    @Json(name = "conversationid") lateinit var conversationid: String
    @Json(name = "publicurlcode") lateinit var publicUrlCode: String
    @Json(name = "status") lateinit var status: String
    @Json(name = "statuscode") lateinit var statusCode: String
}
