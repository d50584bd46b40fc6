/*
 * Fetches one page of program streams and keeps those with the requested status.
 */
package ru.welsavia.sbervs.domain.program

import io.reactivex.Single
import ru.welsavia.sbervs.gateway.ProgramStreamsGateway

class ProgramStreamsInteractor(private val programStreamGateway: ProgramStreamsGateway) {

    fun execute(
        pageNumber: Int?,
        pageSize: Int?,
        programStatus: ProgramStatus
    ): Single<List<Program>> {
        // The filter runs after paging, so a page of 10 with 3 matches yields 3 programs.
        return programStreamGateway.getProgramStreams(pageNumber, pageSize)
            .map { programs ->
                programs.filter {
                    it.status == programStatus
                }
            }
    }
}
