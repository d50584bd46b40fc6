/*
 * Base presentation model for screens that turns back presses and Rx stream errors into navigation
 * messages. The default back action is wired in onCreate to send Back, and that subscription ends
 * on destroy. The handleError extensions only add a doOnError side effect, so the error still
 * reaches downstream subscribers.
 */
package ru.welsavia.sbervs.ui.common

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import me.dmdev.rxpm.PresentationModel
import me.dmdev.rxpm.navigation.NavigationMessage
import retrofit2.HttpException
import ru.welsavia.sbervs.network.ApiErrorException
import ru.welsavia.sbervs.network.NetworkErrorException
import ru.welsavia.sbervs.network.ServerErrorException
import ru.welsavia.sbervs.ui.ApiErrorMessage
import ru.welsavia.sbervs.ui.Back
import ru.welsavia.sbervs.ui.ForceReloginMessage
import ru.welsavia.sbervs.ui.NetworkErrorMessage
import ru.welsavia.sbervs.ui.ServiceUnavailableErrorMessage
import timber.log.Timber

abstract class ScreenPm : PresentationModel() {

    private val defaultBackAction = Action<Unit>()

    /**
     * Overriding this changes the action views see, but the default stays subscribed and unused.
     */
    open val backAction: Action<Unit> = defaultBackAction

    override fun onCreate() {
        super.onCreate()
        defaultBackAction.observable
            .subscribe { sendNavigationMessage(Back()) }
            .untilDestroy()
    }

    fun sendNavigationMessage(message: NavigationMessage) {
        navigationMessages.consumer.accept(message)
    }

    protected fun <T> Observable<T>.handleError(): Observable<T> = doOnError { handleError(it) }

    protected fun <T : Any> Single<T>.handleError(): Single<T> = doOnError { handleError(it) }

    protected fun Completable.handleError(): Completable = doOnError { handleError(it) }

    /**
     * Subclasses may override to handle specific errors first, calling super for the rest.
     */
    protected open fun handleError(error: Throwable) {
        when (error) {
            is HttpException -> sendNavigationMessage(ServiceUnavailableErrorMessage())
            is NetworkErrorException -> sendNavigationMessage(NetworkErrorMessage())
            is ServerErrorException -> sendNavigationMessage(ServiceUnavailableErrorMessage())
            is ApiErrorException -> {
                when (error.code) {
                    // Only code 401 forces relogin; any other code, say 404, becomes
                    // ApiErrorMessage(404).
                    401 -> sendNavigationMessage(ForceReloginMessage())
                    else -> sendNavigationMessage(ApiErrorMessage(error.code))
                }
            }
            else -> {
                // Only unrecognised errors are logged before the generic unavailable message.
                Timber.e(error)
                sendNavigationMessage(ServiceUnavailableErrorMessage())
            }
        }
    }
}
