/*
 * Defines a JSON:API resource of type management_level with an optional name and an optional
 * parent level.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "management_level")
class ManagementLevel: Resource() {
    @Json(name = "name")
    var name: String? = null

    /**
     * Points to another ManagementLevel and stays null unless a parent is decoded.
     */
    var parent: HasOne<ManagementLevel>? = null
}
