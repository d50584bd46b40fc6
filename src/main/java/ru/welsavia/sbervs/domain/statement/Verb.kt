/*
 * Statement verb; build requires extensions only for SEEKED, PAUSED and PLAYED.
 */
package ru.welsavia.sbervs.domain.statement

enum class Verb {
    LAUNCHED,
    INITIALIZED,
    PLAYED,
    PAUSED,
    SEEKED,
    PASSED,
    COMPLETED,
    ABANDONED,
    TERMINATED
}
