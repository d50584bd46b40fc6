/*
 * Fetches one page of program streams from ServerApi and checks the response with
 * handleApiResponse. It then maps each DTO to a domain Program on the IO scheduler and delivers
 * the list on the main thread.
 */
package ru.welsavia.sbervs.gateway

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.welsavia.sbervs.domain.program.Program
import ru.welsavia.sbervs.extension.handleApiResponse
import ru.welsavia.sbervs.network.ServerApi
import ru.welsavia.sbervs.network.dto.toProgram

class ProgramStreamsGateway(private val api: ServerApi) {

    /**
     * Null paging values leave the paging parameters out of the request.
     */
    fun getProgramStreams(pageNumber: Int?, pageSize: Int?): Single<List<Program>> =
        api.getProgramStreams(pageNumber, pageSize)
            .handleApiResponse()
            .subscribeOn(Schedulers.io())
            .map { streams -> streams.map { it.toProgram() } }
            .observeOn(AndroidSchedulers.mainThread())
}
