// Stand-in for RxPM 1.2.x (me.dmdev.rxpm.delegate.PmActivityDelegate): only the members this app calls.
package me.dmdev.rxpm.delegate

import android.app.Activity
import android.os.Bundle
import io.reactivex.android.schedulers.AndroidSchedulers
import me.dmdev.rxpm.PmView
import me.dmdev.rxpm.PresentationModel
import me.dmdev.rxpm.navigation.dispatchNavigationMessage

/**
 * Drives the presentation model of an activity: created in onCreate, bound from onStart to onStop,
 * destroyed in onDestroy; its navigation messages go to the activity.
 */
class PmActivityDelegate<PM : PresentationModel, A>(private val pmView: A) where A : Activity, A : PmView<PM> {

    val presentationModel: PM by lazy { pmView.providePresentationModel() }

    fun onCreate(savedInstanceState: Bundle?) = presentationModel.create()

    fun onStart() {
        pmView.onBindPresentationModel(presentationModel)
        pmView.compositeUnbind.add(
            presentationModel.navigationMessages.observable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { dispatchNavigationMessage(it, sequenceOf(pmView)) }
        )
        presentationModel.bind()
    }

    fun onStop() {
        presentationModel.unbind()
        pmView.compositeUnbind.clear()
    }

    fun onDestroy() = presentationModel.destroy()

    // Nothing to do here: the model is not kept across activity instances.
    fun onResume() {}
    fun onPause() {}
    fun onSaveInstanceState(outState: Bundle) {}
}
