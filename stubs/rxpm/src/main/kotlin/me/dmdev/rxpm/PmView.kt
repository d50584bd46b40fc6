// Stand-in for RxPM 1.2.x (me.dmdev.rxpm.PmView, AndroidPmView): only the members this app calls.
package me.dmdev.rxpm

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.CompoundButton
import android.widget.EditText
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import me.dmdev.rxpm.PresentationModel.Action
import me.dmdev.rxpm.PresentationModel.Command
import me.dmdev.rxpm.PresentationModel.State
import me.dmdev.rxpm.widget.CheckControl
import me.dmdev.rxpm.widget.DialogControl
import me.dmdev.rxpm.widget.InputControl

interface PmView<PM : PresentationModel> {
    val presentationModel: PM
    /** Cleared when the view unbinds from the model. */
    val compositeUnbind: CompositeDisposable

    fun providePresentationModel(): PM
    fun onBindPresentationModel(pm: PM)
}

/** Bindings of an Android view; each lasts until the view unbinds and delivers on the main thread. */
interface AndroidPmView<PM : PresentationModel> : PmView<PM> {

    infix fun <T> Observable<T>.bindTo(consumer: Consumer<in T>) {
        compositeUnbind.add(observeOn(AndroidSchedulers.mainThread()).subscribe(consumer))
    }

    infix fun <T> Observable<T>.bindTo(action: Action<T>) = bindTo(action.consumer)
    infix fun <T> State<T>.bindTo(consumer: Consumer<in T>) = observable.bindTo(consumer)
    infix fun <T> Command<T>.bindTo(consumer: Consumer<in T>) = observable.bindTo(consumer)

    fun passTo(consumer: Consumer<Unit>) = consumer.accept(Unit)
    infix fun <T> T.passTo(consumer: Consumer<in T>) = consumer.accept(this)
    infix fun <T> T.passTo(action: Action<T>) = action.consumer.accept(this)

    /** Stale values (the control changed since) are skipped so fast typing is not undone. */
    infix fun InputControl.bindTo(editText: EditText) {
        text.observable bindTo Consumer<String> {
            if (it == text.value && editText.text.toString() != it) {
                editText.setText(it)
                editText.setSelection(it.length)
            }
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (s.toString() != text.value) textChanges.consumer.accept(s.toString())
            }
        }
        editText.addTextChangedListener(watcher)
        compositeUnbind.add(Disposables.fromAction { editText.removeTextChangedListener(watcher) })
    }

    /** Only the user's toggles reach checkedChanges, not the ones this binding makes from checked. */
    infix fun CheckControl.bindTo(button: CompoundButton) {
        checked.observable bindTo Consumer<Boolean> { if (it == checked.value && button.isChecked != it) button.isChecked = it }
        button.setOnCheckedChangeListener { _, isChecked -> if (isChecked != checked.value) checkedChanges.consumer.accept(isChecked) }
        compositeUnbind.add(Disposables.fromAction { button.setOnCheckedChangeListener(null) })
    }

    /** Shows the dialog made by [createDialog] while the control is displayed; closing it dismisses the control. */
    infix fun <T, R> DialogControl<T, R>.bindTo(createDialog: (T, DialogControl<T, R>) -> Dialog) {
        val control = this
        var dialog: Dialog? = null
        val close = { dialog?.run { setOnDismissListener(null); dismiss() }; dialog = null }
        displayed.observeOn(AndroidSchedulers.mainThread()).subscribe { shown ->
            close()
            shown.forEach { data -> dialog = createDialog(data, control).apply { setOnDismissListener { control.dismiss() }; show() } }
        }.let { compositeUnbind.add(it) }
        compositeUnbind.add(Disposables.fromAction(close))
    }
}
