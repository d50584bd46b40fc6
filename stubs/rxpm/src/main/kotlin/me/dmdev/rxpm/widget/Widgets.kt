// Stand-in for RxPM 1.2.x (me.dmdev.rxpm.widget: DialogControl, CheckControl, InputControl): only the members this app calls.
package me.dmdev.rxpm.widget

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Maybe
import me.dmdev.rxpm.PresentationModel
import me.dmdev.rxpm.PresentationModel.Action
import me.dmdev.rxpm.PresentationModel.State

/** A dialog shown with data [T] that may answer with a result [R]. */
class DialogControl<T, R> internal constructor() {
    /** Empty while no dialog is shown, else the data of the shown one. */
    internal val displayed = BehaviorRelay.createDefault<List<T>>(emptyList())
    private val results = PublishRelay.create<R>()
    private val dismissals = PublishRelay.create<Unit>()

    fun show(data: T) = displayed.accept(listOf(data))

    /** Shows the dialog on subscribe; completes empty if it is dismissed without a result. */
    fun showForResult(data: T): Maybe<R> =
        results.takeUntil(dismissals).firstElement().doOnSubscribe { show(data) }.doFinally { dismiss() }

    fun sendResult(result: R) {
        results.accept(result)
        dismiss()
    }

    internal fun dismiss() {
        if (displayed.value!!.isEmpty()) return
        displayed.accept(emptyList())
        dismissals.accept(Unit)
    }
}

/** [checked] is the state, [checkedChanges] the user's toggles (they update [checked]). */
class CheckControl internal constructor(initialChecked: Boolean) {
    val checked = State(initialChecked)
    val checkedChanges = Action<Boolean>()

    init {
        checkedChanges.observable.filter { it != checked.value }.subscribe(checked.consumer)
    }
}

/** [text] is the state, [textChanges] the user's edits (they update [text]). */
class InputControl internal constructor() {
    val text = State("")
    val textChanges = Action<String>()

    init {
        textChanges.observable.filter { it != text.value }.subscribe(text.consumer)
    }
}

fun <T, R> PresentationModel.dialogControl() = DialogControl<T, R>()

fun PresentationModel.checkControl(initialChecked: Boolean = false) = CheckControl(initialChecked)

fun PresentationModel.inputControl() = InputControl()
