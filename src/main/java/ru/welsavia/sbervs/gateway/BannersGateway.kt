/*
 * Loads the banners of one fixed segment page, unwraps the API response with handleApiResponse,
 * and runs the request on the io scheduler. It then converts each DTO into a domain Banner on the
 * main thread.
 */
package ru.welsavia.sbervs.gateway

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.welsavia.sbervs.domain.home.Banner
import ru.welsavia.sbervs.extension.handleApiResponse
import ru.welsavia.sbervs.network.ServerApi
import ru.welsavia.sbervs.network.dto.toBanner

class BannersGateway(
    private val api: ServerApi,
) {
    fun getBanners(): Single<List<Banner>> {
        return api
            .getSegmentItemBanners(
                segmentId = SEGMENT_ITEM_ID,
                pageNumber = PAGE,
                pageSize = ITEMS_PER_PAGE,
            )
            .handleApiResponse()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { banners -> banners.map { it.toBanner() } }
    }

    /**
     * These values always request page 1 of segment "1" with seven items per page, and no other
     * page is fetched.
     */
    companion object {
        const val SEGMENT_ITEM_ID = "1"
        const val PAGE = 1
        const val ITEMS_PER_PAGE = 7
    }
}
