/*
 * Plain enum of three constants: book, audio and video.
 */
package ru.welsavia.sbervs.domain.statement

enum class Activity {
    BOOK,
    AUDIO,
    VIDEO
}
