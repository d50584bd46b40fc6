/*
 * Defines a JSON:API resource of type category with a required name and an optional parent
 * category.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "category")
class EducationCategory: Resource() {
    @Json(name = "name")
    lateinit var name: String
    @Json(name = "parent")
    var parent: HasOne<EducationCategory>? = null
}
