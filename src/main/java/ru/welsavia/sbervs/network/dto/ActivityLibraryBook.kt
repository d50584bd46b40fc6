/*
 * Entity subtype for the "activity_librarybook" type, with only inherited fields.
 */
package ru.welsavia.sbervs.network.dto

import moe.banana.jsonapi2.JsonApi

@JsonApi(type = "activity_librarybook")
class ActivityLibraryBook : ActivityEntity()
