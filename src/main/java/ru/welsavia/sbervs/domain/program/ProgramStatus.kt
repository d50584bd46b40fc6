/*
 * Program states used to filter program lists in ProgramStreamsInteractor.
 */
package ru.welsavia.sbervs.domain.program

enum class ProgramStatus {
    ACTIVE,
    PASSED,
    FAILED
}
