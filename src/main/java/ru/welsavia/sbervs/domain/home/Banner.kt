/*
 * Immutable value grouping a banner's id with its title, description, image and link strings.
 */
package ru.welsavia.sbervs.domain.home

data class Banner(
    val id: Long,
    val title: String,
    val description: String,
    val image: String,
    val link: String
)
