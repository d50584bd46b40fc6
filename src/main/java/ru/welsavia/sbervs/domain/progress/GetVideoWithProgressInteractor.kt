/*
 * Narrows the material loaded with progress to MaterialVideo, keeping its position.
 */
package ru.welsavia.sbervs.domain.progress

import io.reactivex.Single
import kotlin.Pair
import ru.welsavia.sbervs.domain.material.MaterialVideo

class GetVideoWithProgressInteractor(
    private val getMaterialWithProgressInteractor: GetMaterialWithProgressInteractor
) {

    fun execute(materialId: Int): Single<Pair<MaterialVideo, Position>> =
        getMaterialWithProgressInteractor.execute(materialId)
            .map {
                // Materials that are not videos fail the Single with TypeNotPresentException,
                // named after the material's class. This error arises downstream of the progress
                // fallback, so it is not replaced.
                if (it.first is MaterialVideo) {
                    val video = it.first as MaterialVideo
                    Pair(video, it.second)
                } else {
                    throw TypeNotPresentException(it.first::class.java.simpleName, null)
                }
            }
}
