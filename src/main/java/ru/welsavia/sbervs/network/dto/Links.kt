/*
 * Holds the first, prev, next, last and self link strings, and any of them may be null.
 */
package ru.welsavia.sbervs.network.dto

data class Links(
    val first: String?,
    val prev: String?,
    val next: String?,
    val last: String?,
    val self: String?,
)
