/*
 * Emits whether feedback should be requested: always false once feedback is marked sent, otherwise
 * true only when the materials count reaches MAX_COUNT, PERIOD has elapsed since start, and the
 * network has reported connected.
 */
package ru.welsavia.sbervs.domain.feedback

import io.reactivex.Observable
import io.reactivex.functions.Function3
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.gateway.NetworkStateGateway

class IsFeedbackRequiredInteractor(
    private val feedbackGateway: FeedbackGateway,
    private val networkStateGateway: NetworkStateGateway
) {

    fun execute(): Observable<Boolean> =
        feedbackGateway.isFeedbackSentObservable().flatMap { isFeedbackSent ->
            if (isFeedbackSent) {
                Observable.just(false)
            } else {
                // Because disconnections are filtered out, nothing is emitted until the first
                // connected signal, and isConnected then stays true; distinctUntilChanged
                // suppresses repeated equal results.
                Observable.combineLatest(
                    feedbackGateway.getMaterialsCountObservable().map { it >= MAX_COUNT },
                    feedbackGateway.getMillisSinceStartObservable().map { it >= PERIOD },
                    networkStateGateway.isNetworkConnected().filter { it },
                    Function3 { isMaxCount, isMaxPeriod, isConnected -> isMaxCount && isMaxPeriod && isConnected }
                ).distinctUntilChanged()
            }
        }

    companion object {
        const val MAX_COUNT = 8
        /**
         * Three days in milliseconds: 3*24*60*60*1000 = 259,200,000.
         */
        const val PERIOD = 3 * 24 * 60 * 60 * 1000L
    }
}
