// Stand-in for RxPM 1.2.x (me.dmdev.rxpm.base.PmController): only the members this app calls.
package me.dmdev.rxpm.base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RestoreViewOnCreateController
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import me.dmdev.rxpm.AndroidPmView
import me.dmdev.rxpm.PresentationModel
import me.dmdev.rxpm.PresentationModel.Action
import me.dmdev.rxpm.PresentationModel.State
import me.dmdev.rxpm.navigation.NavigationMessage
import me.dmdev.rxpm.navigation.dispatchNavigationMessage
import me.dmdev.rxpm.widget.CheckControl
import me.dmdev.rxpm.widget.DialogControl
import me.dmdev.rxpm.widget.InputControl

/**
 * A Conductor controller bound to a presentation model: the model is created with the first view,
 * bound while the controller is attached and destroyed with the controller. Its navigation messages go
 * to the first NavigationMessageHandler among this controller, its parents and the activity.
 */
abstract class PmController<PM : PresentationModel>(args: Bundle? = null) :
    RestoreViewOnCreateController(args), AndroidPmView<PM> {

    private val pm = lazy { providePresentationModel() }
    final override val presentationModel: PM get() = pm.value
    final override val compositeUnbind = CompositeDisposable()

    init {
        addLifecycleListener(object : LifecycleListener() {
            override fun postCreateView(controller: Controller, view: View) = presentationModel.create()

            override fun postAttach(controller: Controller, view: View) {
                onBindPresentationModel(presentationModel)
                presentationModel.navigationMessages.observable bindTo Consumer<NavigationMessage> { message ->
                    dispatchNavigationMessage(message, generateSequence<Any>(this@PmController) {
                        (it as? Controller)?.run { parentController ?: activity }
                    })
                }
                presentationModel.bind()
            }

            override fun preDetach(controller: Controller, view: View) {
                presentationModel.unbind()
                compositeUnbind.clear()
            }

            override fun preDestroy(controller: Controller) {
                if (pm.isInitialized()) presentationModel.destroy()
            }
        })
    }

    abstract fun createView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        createView(inflater, container, savedViewState)

    // Two-argument forms of the AndroidPmView bindings, as the screens call them.
    @JvmName("bindObservable") fun <T> bindTo(source: Observable<T>, consumer: Consumer<in T>) = source.bindTo(consumer)
    @JvmName("bindObservableToAction") fun <T> bindTo(source: Observable<T>, action: Action<T>) = source.bindTo(action)
    @JvmName("bindState") fun <T> bindTo(state: State<T>, consumer: Consumer<in T>) = state.bindTo(consumer)
    @JvmName("bindInput") fun bindTo(control: InputControl, editText: EditText) = control.bindTo(editText)
    @JvmName("bindCheck") fun bindTo(control: CheckControl, button: CompoundButton) = control.bindTo(button)
    @JvmName("bindDialog") fun <T, R> bindTo(control: DialogControl<T, R>, createDialog: (T, DialogControl<T, R>) -> Dialog) =
        control.bindTo(createDialog)
    @JvmName("passValue") fun <T> passTo(value: T, consumer: Consumer<in T>) = value.passTo(consumer)
    @JvmName("passValueToAction") fun <T> passTo(value: T, action: Action<T>) = value.passTo(action)
}
