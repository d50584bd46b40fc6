/*
 * Maps a JSON:API resource of type program_stream onto a Moshi-bound class. Plain attributes
 * become fields. Management level and competence arrive as HasOne references, which still have to
 * be resolved against the document that includes them.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json

import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "program_stream")
class ProgramStream : Resource() {

    enum class Status {
        @Json(name = "active") ACTIVE,
        @Json(name = "passed") PASSED,
        @Json(name = "failed") FAILED;
    }

    @Json(name = "name")
    lateinit var name: String

    @Json(name = "url")
    lateinit var webVersionUrl: String

    /**
     * Moshi reads the status string through the enum's Json names, so a value not listed fails
     * parsing. Like the other lateinit fields, it throws if read before the payload has set it.
     */
    @Json(name = "status")
    lateinit var status: Status

    @Json(name = "image")
    var imageUrl: String? = null

    @Json(name = "management_level")
    var managementLevel: HasOne<ManagementLevel>? = null

    @Json(name = "competence")
    var competence: HasOne<Competence>? = null
}
