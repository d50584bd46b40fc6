/*
 * Connects an RxPM presentation model to an Android activity by forwarding each lifecycle callback
 * to a PmActivityDelegate, always after the superclass has handled it. The delegate owns the
 * model, and presentationModel reads it through the delegate. compositeUnbind is the disposable
 * container that the AndroidPmView contract asks for, meant for view bindings.
 */
package ru.welsavia.sbervs.ui.common

import android.os.Bundle
import io.reactivex.disposables.CompositeDisposable
import me.dmdev.rxpm.AndroidPmView
import me.dmdev.rxpm.PresentationModel
import me.dmdev.rxpm.delegate.PmActivityDelegate

/**
 * Base activity with PresentationModel
 */
abstract class BasePmActivity<PM : PresentationModel> : BaseActivity(), AndroidPmView<PM> {

    final override val presentationModel: PM get() = delegate.presentationModel

    final override val compositeUnbind = CompositeDisposable()

    /**
     * Created lazily so `this` is handed over only on first use, after construction, normally in
     * onCreate or the first presentationModel read.
     */
    private val delegate: PmActivityDelegate<PM, BasePmActivity<PM>> by lazy {
        PmActivityDelegate<PM, BasePmActivity<PM>>(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        delegate.onStart()
    }

    override fun onResume() {
        super.onResume()
        delegate.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        delegate.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        delegate.onPause()
    }

    override fun onStop() {
        super.onStop()
        delegate.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

}
