/*
 * Holds a single name string keyed by the ru-RU language tag.
 */
package ru.welsavia.sbervs.network.dto.statement

import com.squareup.moshi.Json

data class Name(@Json(name = "ru-RU") val name: String)
