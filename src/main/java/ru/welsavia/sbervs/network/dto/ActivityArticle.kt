/*
 * Entity subtype bound to the JSON:API type "activity_stream", with no extra fields.
 */
package ru.welsavia.sbervs.network.dto

import moe.banana.jsonapi2.JsonApi

@JsonApi(type = "activity_stream")
class ActivityArticle : ActivityEntity()
