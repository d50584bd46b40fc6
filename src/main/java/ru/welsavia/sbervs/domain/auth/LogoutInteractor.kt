/*
 * Logs the user out. It first cancels all active downloads. Only when that completes does it clear
 * the materials cache, log out through the auth gateway and clear the user cache. If cancellation
 * errors, none of the clearing runs. Completion is observed on the main thread.
 */
package ru.welsavia.sbervs.domain.auth

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import ru.welsavia.sbervs.gateway.AuthGateway
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

class LogoutInteractor(
    private val authGateway: AuthGateway,
    private val userGateway: UserGateway,
    private val materialsGateway: MaterialsGateway,
    private val downloadsGateway: DownloadsGateway
) {

    fun execute(): Completable {
        return downloadsGateway.cancelAllActiveDownloads()
            .doOnComplete {
                materialsGateway.clearCache()
                authGateway.logout()
                userGateway.clearCache()
            }
            .observeOn(AndroidSchedulers.mainThread())
    }
}
