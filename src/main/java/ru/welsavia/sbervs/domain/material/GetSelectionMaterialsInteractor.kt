/*
 * Fetches one page of materials for a given id list, passing ids, page number and page size
 * straight to the gateway.
 */
package ru.welsavia.sbervs.domain.material

import io.reactivex.Single
import ru.welsavia.sbervs.gateway.MaterialsGateway

class GetSelectionMaterialsInteractor(
    private val materialsGateway: MaterialsGateway
) {
    fun execute(materialIds: List<Int>, pageNumber: Int, pageSize: Int): Single<List<Material>> =
        materialsGateway.getSelectionMaterials(materialIds, pageNumber, pageSize)
}
