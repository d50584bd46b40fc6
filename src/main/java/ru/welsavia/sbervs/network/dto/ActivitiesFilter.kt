package ru.welsavia.sbervs.network.dto

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

/**
 * Registered with the JSON:API factory only; no attribute is read.
 */
@JsonApi(type = "activities_filter")
class ActivitiesFilter : Resource()
