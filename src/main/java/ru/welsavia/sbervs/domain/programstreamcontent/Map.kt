/*
 * A location stream item in which only the address is required, while the title lines and metro
 * may be null.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class Map(
    val superTitle: String?,
    val title: String?,
    val subtitle: String?,
    val address: String,
    val metro: String?,
) : ProgramStreamItem
