// Stand-in for RxPM 1.2.x (me.dmdev.rxpm.PresentationModel): only the members this app calls.
package me.dmdev.rxpm

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import me.dmdev.rxpm.navigation.NavigationMessage

/**
 * Screen logic with a lifecycle driven by its view: created, bound while the view shows it, unbound,
 * destroyed. Child models attached with [attachToParent] follow their parent's lifecycle.
 */
abstract class PresentationModel {

    private enum class Phase { NEW, CREATED, BOUND, DESTROYED }

    private var phase = Phase.NEW
    private val commands = ArrayList<Command<*>>()
    private val children = ArrayList<PresentationModel>()
    private val destroyDisposables = CompositeDisposable()

    /** Messages for the nearest NavigationMessageHandler of the view (see PmController). */
    val navigationMessages = Command<NavigationMessage>()

    protected open fun onCreate() {}
    protected open fun onBind() {}
    protected open fun onUnbind() {}
    protected open fun onDestroy() {}

    internal fun create() {
        if (phase != Phase.NEW) return
        phase = Phase.CREATED
        onCreate()
        children.forEach { it.create() }
    }

    internal fun bind() {
        if (phase != Phase.CREATED) return
        phase = Phase.BOUND
        commands.forEach { it.flush() }
        onBind()
        children.forEach { it.bind() }
    }

    internal fun unbind() {
        if (phase != Phase.BOUND) return
        phase = Phase.CREATED
        children.forEach { it.unbind() }
        onUnbind()
    }

    internal fun destroy() {
        unbind()
        val wasCreated = phase == Phase.CREATED
        phase = Phase.DESTROYED
        if (!wasCreated) return
        children.forEach { it.destroy() }
        onDestroy()
        destroyDisposables.dispose()
    }

    fun attachToParent(parent: PresentationModel) {
        parent.children += this
        navigationMessages.observable.subscribe(parent.navigationMessages.consumer).untilDestroy()
        if (parent.phase == Phase.CREATED || parent.phase == Phase.BOUND) create()
        if (parent.phase == Phase.BOUND) bind()
    }

    /** Disposed when this model is destroyed. */
    protected fun Disposable.untilDestroy() {
        destroyDisposables.add(this)
    }

    @JvmName("untilDestroyOf")
    protected fun untilDestroy(disposable: Disposable) = disposable.untilDestroy()

    protected fun <T> state(initialValue: T? = null) = State(initialValue)
    protected fun <T> action() = Action<T>()
    protected fun <T> command() = Command<T>()

    /** A value the view shows; keeps the latest value. */
    class State<T>(initialValue: T? = null) {
        private val relay = if (initialValue == null) BehaviorRelay.create<T>() else BehaviorRelay.createDefault<T>(initialValue)
        val observable: Observable<T> = relay.hide()
        val consumer: Consumer<T> = relay
        fun consumer(): Consumer<T> = relay
        val value: T get() = relay.value ?: throw UninitializedPropertyAccessException("This State has no value yet")
    }

    /** Events from the view to the model. */
    class Action<T> {
        private val relay = PublishRelay.create<T>()
        val consumer: Consumer<T> = relay
        val observable: Observable<T> = relay.hide()
    }

    /** One-off orders to the view; kept back while the model is not bound (or nobody listens) and sent on the next bind. */
    inner class Command<T> {
        private val relay = PublishRelay.create<T>()
        private val pending = ArrayList<T>()
        val observable: Observable<T> = relay.hide()
        val consumer = Consumer<T> {
            synchronized(pending) { if (phase == Phase.BOUND && relay.hasObservers()) relay.accept(it) else pending += it }
        }
        fun consumer(): Consumer<T> = consumer

        init {
            commands += this
        }

        internal fun flush() = synchronized(pending) {
            if (relay.hasObservers()) pending.forEach(relay::accept).also { pending.clear() }
        }
    }
}
