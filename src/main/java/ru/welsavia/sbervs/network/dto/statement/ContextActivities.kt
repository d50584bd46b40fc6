/*
 * Holds the grouping list under contextActivities, and the list itself may be null.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

data class ContextActivities(@Json(name = "grouping") val grouping: List<Grouping>?)
