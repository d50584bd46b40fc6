/*
 * Models a statement's object. Its full id is assembled by newInstance instead of being passed in
 * raw.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

class Object(@Json(name = "id") val fullId: String,
             @Json(name = "objectType") val objectTypeName: String,
             @Json(name = "definition") val definition: Definition) {
    companion object {
        private const val ID_PREFIX = "https://academy.example/xapi/"

        /**
         * Joins ID_PREFIX, the type's pathSegment, a slash and id. For example, ACTIVITY with id
         * 42 gives ID_PREFIX followed by activities/42, and sets objectTypeName to Activity.
         */
        fun newInstance(id: String, type: ObjectType, definition: Definition) =
            Object("$ID_PREFIX${type.pathSegment}/$id", type.value, definition)
    }
}
