/*
 * A resume point made of a playlist index and a millisecond offset. The values 0 and 0 are used as
 * the fallback.
 */
package ru.welsavia.sbervs.domain.progress

data class Position(
    val playlistPosition: Int,
    val positionInMillis: Long
)
