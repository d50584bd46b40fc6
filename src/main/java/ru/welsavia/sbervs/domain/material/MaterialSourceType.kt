/*
 * Three kinds of material source: audio, book and video.
 */
package ru.welsavia.sbervs.domain.material

enum class MaterialSourceType {
    AUDIO,
    BOOK,
    VIDEO
}
