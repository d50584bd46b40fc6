/*
 * A stream item holding one image reference as a plain string.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class ImageBlock(
    val image: String
) : ProgramStreamItem
