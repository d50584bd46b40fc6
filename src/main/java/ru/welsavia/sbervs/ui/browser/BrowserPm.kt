/*
 * Presentation model for an in-app web page that turns WebView events, pushed in through
 * pageStarted, receivedError and pageFinished, into loader and error state, and emits URLs for the
 * view to load through startUrl. The last started URL is kept so that a repeat or a regained
 * connection can reload it. Each page start cancels any pending reconnect reload held by
 * reloadHelper.
 */
package ru.welsavia.sbervs.ui.browser

import me.dmdev.rxpm.PresentationModel
import ru.welsavia.sbervs.network.ApiErrorException
import ru.welsavia.sbervs.network.ReloadHelper
import ru.welsavia.sbervs.ui.common.LoaderScreenPm

class BrowserPm(urlParam: String, titleParam: String, private val reloadHelper: ReloadHelper) : LoaderScreenPm() {

    /**
     * Last URL the WebView began loading, which reloadPage reads.
     */
    private val url = PresentationModel.State<String>()
    val startUrl = PresentationModel.State(urlParam)
    val title = PresentationModel.State(titleParam)
    val pageStarted = PresentationModel.Action<String>()
    val receivedError = PresentationModel.Action<Int>()
    val pageFinished = PresentationModel.Action<String>()

    override fun onCreate() {
        super.onCreate()

        pageStarted.observable
            .subscribe {
                url.consumer.accept(it)
                reloadHelper.dispose()
            }
            .untilDestroy()

        // Не показывать лоадер на редиректе.
        pageStarted.observable
            .filter { it == startUrl.value }
            .map { true }
            .subscribe(loadingVisibility.consumer)
            .untilDestroy()

        // Any page start clears a shown error, so a retry that reaches onPageStarted hides the
        // error view.
        pageStarted.observable
            .subscribe {
                errorMessageState.consumer.accept(false to null)
                reloadHelper.dispose()
            }
            .untilDestroy()

        receivedError.observable
            .map { true to ApiErrorException(it) }
            .subscribe(errorMessageState.consumer)
            .untilDestroy()

        // Only the no-connection code schedules reloadPage for when the network returns, and a
        // later pageStarted disposes that schedule.
        receivedError.observable
            .filter { it == NO_INTERNET_CONNECTION_ERROR_CODE }
            .subscribe { reloadHelper.reloadOnNetworkConnect { reloadPage() } }
            .untilDestroy()

        pageFinished.observable
            .map { false }
            .subscribe(loadingVisibility.consumer)
            .untilDestroy()

        repeat.observable
            .subscribe { reloadPage() }
            .untilDestroy()
    }

    /**
     * Re-emitting the current URL on startUrl makes the screen call loadUrl again. That URL also
     * becomes the one for which the loader is shown.
     */
    private fun reloadPage() {
        startUrl.consumer.accept(url.value)
    }

    companion object {
        const val NO_INTERNET_CONNECTION_ERROR_CODE = -2
    }
}
