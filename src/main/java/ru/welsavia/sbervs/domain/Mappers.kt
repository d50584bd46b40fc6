/*
 * Converts audiobook and single-track materials into the shared Audio model, copying id, title,
 * author and image as poster; only the source of the audio URLs differs.
 */
package ru.welsavia.sbervs.domain

import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.domain.material.MaterialAudio
import ru.welsavia.sbervs.domain.material.MaterialAudioBook

/**
 * Chapter URLs come from the caller and are kept in their given order.
 */
fun MaterialAudioBook.toAudio(chapters: List<String>): Audio {
    return Audio(
        id = this.id,
        title = this.title,
        author = this.author,
        audioUrls = chapters,
        posterUrl = this.image
    )
}

/**
 * The one url becomes a single-element list.
 */
fun MaterialAudio.toAudio(): Audio {
    return Audio(
        id = this.id,
        title = this.title,
        author = this.author,
        audioUrls = listOf(this.url),
        posterUrl = this.image
    )
}
