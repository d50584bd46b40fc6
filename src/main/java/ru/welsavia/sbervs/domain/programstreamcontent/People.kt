/*
 * A single-person stream item in which only the name is required; the photo, phone, email and
 * description may be null.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class People(
    val photo: String?,
    val name: String,
    val phone: String?,
    val email: String?,
    val description: String?
) : ProgramStreamItem
