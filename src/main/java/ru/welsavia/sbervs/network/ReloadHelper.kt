/*
 * Keeps at most one subscription to NetworkStateGateway. Each reloadOnNetworkConnect replaces the
 * previous subscription, and dispose cancels it.
 */
package ru.welsavia.sbervs.network

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import ru.welsavia.sbervs.gateway.NetworkStateGateway

/**
 * Runs an action once when the network comes back after being lost.
 */
class ReloadHelper(private val networkStateGateway: NetworkStateGateway) {

    private var disposable: Disposable? = null

    fun reloadOnNetworkConnect(action: () -> Unit) {
        dispose()
        // skipWhile drops leading true values, so a connected start first waits for a loss. For
        // example, true, false, true fires once on the second true, while false, true fires on the
        // first true. Errors are ignored.
        disposable = networkStateGateway.isNetworkConnected()
            .skipWhile { it }
            .filter { it }
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ action() }, {})
    }

    fun dispose() {
        disposable?.dispose()
        disposable = null
    }
}
