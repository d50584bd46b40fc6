/*
 * JSON:API resource of type "activity" with relationships to its entity, categories and projects.
 * Reading any lateinit field absent from the payload throws UninitializedPropertyAccessException.
 */
package ru.welsavia.sbervs.network.dto

import com.squareup.moshi.Json
import moe.banana.jsonapi2.HasMany
import moe.banana.jsonapi2.HasOne
import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "activity")
class Activity : Resource() {
    @Json(name = "activity_entity")
    lateinit var activityEntity: HasOne<ActivityEntity>

    @Json(name = "type")
    lateinit var activityType: String

    @Json(name = "description")
    lateinit var description: String

    @Json(name = "duration")
    var duration: Int? = null

    @Json(name = "categories")
    lateinit var educationCategories: HasMany<EducationCategory>

    @Json(name = "language")
    lateinit var language: Language

    @Json(name = "name")
    lateinit var name: String

    @Json(name = "education_project")
    lateinit var project: HasMany<Project>

    @Json(name = "rating")
    lateinit var rating: Rating

    @Json(name = "url")
    var url: String? = null

    @Json(name = "user_progress")
    var userProgress: Int? = null

    /**
     * All three counters are nullable, so a missing key leaves null rather than zero.
     */
    data class Rating(
            @Json(name = "score") val score: Int?,
            @Json(name = "feedback") val feedback: Int?,
            @Json(name = "viewed") val viewed: Int?
    )

    /**
     * Only "ru" and "en" map to constants; Moshi rejects any other value with a JsonDataException.
     */
    enum class Language {
        @Json(name = "ru")
        RU,

        @Json(name = "en")
        EN
    }
}
