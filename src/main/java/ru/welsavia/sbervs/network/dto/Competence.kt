/*
 * Defines a JSON:API resource of type competence with an optional name and parent.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "competence")
class Competence : Resource() {
    @Json(name = "name")
    var name: String? = null

    /**
     * Points to another Competence, so competences can nest under one another.
     */
    var parent: HasOne<Competence>? = null
}
