/*
 * Base presentation model for screens that load data. Whenever loading turns on, the error and
 * no-data states are reset. Whenever none of loading, error or no-data is shown, the placeholder
 * is set hidden. API errors with code 401 go to the parent handler, and all other errors are
 * stored in errorMessageState.
 */
package ru.welsavia.sbervs.ui.common

import io.reactivex.rxkotlin.Observables
import ru.welsavia.sbervs.network.ApiErrorException

abstract class LoaderScreenPm : ScreenPm() {

    val loadingVisibility = State(false)
    val errorMessageState = State<Pair<Boolean, Throwable?>>(false to null)
    val noDataMessageVisibility = State(false)
    val placeholderVisibility = State(false)

    val repeat = Action<Unit>()

    override fun onCreate() {
        super.onCreate()

        // Only true values pass, and each becomes false, so every load start sets the error to
        // (false, null) and hides no-data.
        loadingVisibility.observable.filter { it }.map { false }
            .subscribe { isLoading ->
                errorMessageState.consumer.accept(isLoading to null)
                noDataMessageVisibility.consumer.accept(isLoading)
            }.untilDestroy()

        Observables.combineLatest(
            loadingVisibility.observable,
            errorMessageState.observable,
            noDataMessageVisibility.observable
        )
            .filter { !it.first && !it.second.first && !it.third }
            .map { false }
            .subscribe(placeholderVisibility.consumer)
            .untilDestroy()
    }

    override fun handleError(error: Throwable) {
        if (error is ApiErrorException && error.code == 401) {
            super.handleError(error)
        } else {
            errorMessageState.consumer.accept(true to error)
        }
    }
}
