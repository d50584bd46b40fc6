/*
 * Immutable stream item holding a quote's name, text and optional author image URL.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class Quotation(
    val name: String,
    val text: String,
    val authorImageUrl: String? = null
) : ProgramStreamItem
