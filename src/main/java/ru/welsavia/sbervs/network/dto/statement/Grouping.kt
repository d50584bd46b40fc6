/*
 * Describes one grouping entry. Its objectType, id and definition are all nullable, so partial
 * entries still deserialise.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

data class Grouping(@Json(name = "objectType") val objectType: String?,
                    @Json(name = "id") val id: String?,
                    @Json(name = "definition") val definition: Definition?)
