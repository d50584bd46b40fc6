/*
 * JSON:API resource of type education_project whose only read attribute is name; the id comes from
 * Resource.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "education_project")
class Project : Resource() {
    @Json(name = "name")
    lateinit var name: String
}
