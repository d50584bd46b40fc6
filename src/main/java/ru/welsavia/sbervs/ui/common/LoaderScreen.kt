/*
 * A base screen that inflates screenLayout and turns a LoaderScreenPm's hidden, empty, loading and
 * error states into matching PlaceholderView states. createView inflates the layout and passes it
 * to onInitView. onBindPresentationModel then subscribes to the model's observables and picks a
 * placeholder for each emission. Retry buttons on the error placeholders send Unit into the
 * model's repeat action, and back presses go to backAction, so the model decides how to reload and
 * how to navigate.
 */
package ru.welsavia.sbervs.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import retrofit2.HttpException
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.network.ApiErrorException
import ru.welsavia.sbervs.network.NetworkErrorException
import ru.welsavia.sbervs.network.ServerErrorException
import ru.welsavia.sbervs.ui.placeholder.PlaceholderView
import timber.log.Timber

abstract class LoaderScreen<PM : LoaderScreenPm>(bundle: Bundle? = null) : Screen<PM>(bundle) {

    /**
     * One listener is shared by every retry placeholder, so each retry button triggers the same
     * repeat action.
     */
    private val onRepeatClickListener = View.OnClickListener { presentationModel.repeat.consumer.accept(Unit) }

    override fun createView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View {
        val view = inflater.inflate(screenLayout, container, false)
        onInitView(view, savedViewState)
        return view
    }

    override fun onBindPresentationModel(view: View, pm: PM) {

        // Fails fast with a descriptive NullPointerException when the layout has no view with this
        // id.
        val placeholderView = view.findViewById<PlaceholderView>(R.id.placeholderView)
                ?: throw NullPointerException("PlaceholderView not found. Root layout must contain PlaceholderView with R.id.placeholderView.")

        // Hide placeholder
        pm.placeholderVisibility.observable bindTo {
            // The emitted value is ignored, so every emission hides the placeholder, whether it is
            // true or false.
            Timber.d("Hide placeholder")
            placeholderView.hidePlaceholder()
        }

        // Show no data placeholder
        pm.noDataMessageVisibility.observable bindTo {
            // A false value does nothing here; the placeholder is hidden only through
            // placeholderVisibility.
            if (it) {
                showNoDataPlaceholder(placeholderView)
            }
        }

        // Show progress placeholder
        pm.loadingVisibility.observable bindTo {
            if (it) {
                showProgressPlaceholder(placeholderView)
            }
        }

        // The pair holds a flag and an error; nothing is shown while the flag is false. The first
        // matching type wins, so branch order matters when an error fits more than one type.
        pm.errorMessageState.observable bindTo {
            if (it.first) {
                when {
                    it.second is HttpException -> {
                        showServiceUnavailablePlaceholder(placeholderView)
                    }
                    it.second is NetworkErrorException -> {
                        showNoInternetConnectionPlaceholder(placeholderView)
                    }
                    it.second is ServerErrorException -> {
                        showServiceUnavailablePlaceholder(placeholderView)
                    }
                    it.second is ApiErrorException -> {
                        // Maps the API error code to a message, for example 403 to access denied
                        // and 404 to not found; any other code, such as 500, gets the generic
                        // service-unavailable text.
                        val stringId = when ((it.second as ApiErrorException).code) {
                            403 -> R.string.error_access_denied
                            404 -> R.string.error_not_found
                            else -> R.string.error_service_not_available
                        }
                        // resources is null while the screen is detached, so this throws if an
                        // error arrives then.
                        showApiErrorPlaceholder(placeholderView, resources!!.getString(stringId))

                    }
                    else -> showServiceUnavailablePlaceholder(placeholderView)
                }
            }
        }

    }

    /**
     * Always consumes the back press and leaves navigation to the model's backAction.
     */
    override fun handleBack(): Boolean {
        passTo(presentationModel.backAction.consumer)
        return true
    }

    /**
     * Open, like the next two, so subclasses can change these placeholders; the two private error
     * placeholders below cannot be overridden.
     */
    protected open fun showNoDataPlaceholder(placeholderView: PlaceholderView) {
        Timber.d("Show no data placeholder")
        placeholderView.showNoDataPlaceholder()
    }

    protected open fun showProgressPlaceholder(placeholderView: PlaceholderView) {
        Timber.d("Show loading placeholder")
        placeholderView.showProgress()
    }

    protected open fun showNoInternetConnectionPlaceholder(placeholderView: PlaceholderView) {
        Timber.d("Show error placeholder")
        placeholderView.showNoInternetConnectionPlaceholder(onRepeatClickListener)
    }

    private fun showServiceUnavailablePlaceholder(placeholderView: PlaceholderView) {
        Timber.d("Show service unavailable placeholder")
        // Uses the same image and retry label as the API error placeholder, with a fixed
        // service-unavailable message.
        placeholderView.showMessage(
                R.drawable.im_service_not_avialable,
                resources!!.getString(R.string.error_service_not_available),
                resources!!.getString(R.string.placeholder_view_repeat),
                onRepeatClickListener)
    }

    private fun showApiErrorPlaceholder(placeholderView: PlaceholderView, message: String) {
        Timber.d("Show API error placeholder")
        placeholderView.showMessage(
                R.drawable.im_service_not_avialable,
                message,
                resources!!.getString(R.string.placeholder_view_repeat),
                onRepeatClickListener)
    }

}
