/*
 * Maps mutable content-type toggles to the Type values they cover, rebuilding the set on every
 * appliedFilters read.
 */
package ru.welsavia.sbervs.domain.filter

import ru.welsavia.sbervs.domain.filter.Type.*

data class TypeFilter(
    var isBook: Boolean = false,
    var isAudio: Boolean = false,
    var isVideo: Boolean = false,
    var isSelection: Boolean = false,
    var isArticle: Boolean = false
) {
    val appliedFilters: Set<Type> get() {
        return mutableSetOf<Type>().apply {
            if (isBook) {
                add(BOOK)
                add(AUDIO_BOOK)
            }
            if (isVideo) {
                add(VIDEO)
            }
            if (isAudio) {
                add(AUDIO)
                // AUDIO_BOOK also comes from isBook; the set keeps one copy, so both flags give
                // BOOK, AUDIO_BOOK, AUDIO.
                add(AUDIO_BOOK)
            }
            if (isSelection) {
                add(SELECTION)
            }
            if (isArticle) {
                add(ARTICLE)
            }
        }
    }
}
