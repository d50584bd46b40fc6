/*
 * Maps a field to the name in its Kotlin property's @Json annotation, falling back to the raw Java
 * field name.
 */
package ru.welsavia.sbervs

import com.squareup.moshi.Json
import java.lang.reflect.Field
import kotlin.reflect.jvm.kotlinProperty
import moe.banana.jsonapi2.JsonNameMapping

class MoshiJsonNameMapping : JsonNameMapping {

    override fun getJsonName(field: Field): String {
        return field.kotlinProperty
            ?.run { annotations.find { it is Json } as Json? }
            ?.name
            ?: field.name
    }
}
