/*
 * A stream item with program details in which every field is nullable, so each consumer must
 * handle any of them being absent.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

data class ProgramDescription(
    val description: String?,
    val imageUrl: String?,
    val targetAudience: String?,
    val totalEducationTime: String?,
    val remoteEducationTime: String?,
    val fullEducationTime: String?,
    val selfEducationTime: String?,
    val finalExamination: String?
) : ProgramStreamItem
