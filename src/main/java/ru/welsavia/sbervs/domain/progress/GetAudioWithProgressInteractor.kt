/*
 * Turns a material and its saved position into a playable Audio paired with that position. The
 * material and position come from GetMaterialWithProgressInteractor. For audiobooks, chapter
 * source URLs are resolved first, while plain audio materials are converted directly. Any other
 * material type makes the Single fail.
 */
package ru.welsavia.sbervs.domain.progress

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlin.Pair
import ru.welsavia.sbervs.domain.audio.Audio
import ru.welsavia.sbervs.domain.downloads.GetAudioBookSourceUrlsInteractor
import ru.welsavia.sbervs.domain.material.MaterialAudio
import ru.welsavia.sbervs.domain.material.MaterialAudioBook
import ru.welsavia.sbervs.domain.toAudio
import ru.welsavia.sbervs.extension.toUrl

class GetAudioWithProgressInteractor(
    private val getMaterialWithProgressInteractor: GetMaterialWithProgressInteractor,
    private val getAudioBookSourceUrlsInteractor: GetAudioBookSourceUrlsInteractor
) {

    fun execute(materialId: Int): Single<Pair<Audio, Position>> =
        getMaterialWithProgressInteractor.execute(materialId)
            .flatMap {
                // The first component is the material and the second is its resume Position.
                val (material, position) = it
                val audioSingle =
                    if (material is MaterialAudioBook) {
                        // Chapter URLs are converted to strings in the order they are returned, so
                        // the playlist order follows the chapters.
                        getAudioBookSourceUrlsInteractor.execute(material)
                            .map { chapters ->
                                val urls = chapters.map { chapter -> chapter.toUrl().toString() }
                                material.toAudio(urls)
                            }
                    } else if (material is MaterialAudio) {
                        // The conversion is wrapped in a Single on the io scheduler so that both
                        // branches yield a Single<Audio> for the shared map below.
                        Single.just(material.toAudio())
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                    } else {
                        // Because this is thrown inside the flatMap mapper, it reaches subscribers
                        // as an onError and is not thrown to the caller.
                        throw IllegalStateException("Material type doesn't contain audio sources")
                    }
                // The position comes from the outer scope, so it is paired unchanged with the
                // built audio.
                audioSingle.map { audio -> Pair(audio, position) }
            }
}
