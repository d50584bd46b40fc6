/*
 * Reads the current network state, then asks the user gateway for the user, passing that state
 * along.
 */
package ru.welsavia.sbervs.domain.profile

import io.reactivex.Single
import ru.welsavia.sbervs.domain.user.User
import ru.welsavia.sbervs.gateway.NetworkStateGateway
import ru.welsavia.sbervs.gateway.UserGateway

class GetUserDataInteractor(
    private val networkStateGateway: NetworkStateGateway,
    private val userGateway: UserGateway
) {

    /**
     * firstOrError fails the Single if the network stream completes empty, so getUser is then
     * never called.
     */
    fun execute(): Single<User> = networkStateGateway.isNetworkConnected().firstOrError()
        .flatMap { userGateway.getUser(it) }
}
