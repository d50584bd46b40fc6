/*
 * Extension functions that report analytics events as side effects of RxJava streams, without
 * changing the items, completion or errors that reach subscribers. Success hooks (doOnComplete,
 * doOnSuccess, doOnNext) send either a fixed event or one built from each item by an
 * eventProvider, and the error hooks send on doOnError. A per-item predicate (T) -> Boolean is
 * checked on each emission and sends only when it returns true. A no-argument predicate is checked
 * once, when the operator is applied, and suppresses tracking when it returns true.
 */
package ru.welsavia.sbervs.extension

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import ru.welsavia.sbervs.analytics.Analytics
import ru.welsavia.sbervs.analytics.AnalyticsEvent

/**
 * The predicate runs here, when the operator is applied, not on each subscription. If it is null
 * or returns false, the returned stream reports on completion; if it returns true, the receiver
 * comes back untouched and nothing is sent.
 */
fun Completable.track(event: AnalyticsEvent, predicate: (() -> Boolean)? = null): Completable {
    return if (predicate == null || !predicate.invoke()) {
        doOnComplete {
            Analytics.sendEvent(event)
        }
    } else {
        this
    }
}

fun Completable.trackError(event: AnalyticsEvent, predicate: (() -> Boolean)? = null): Completable {
    return if (predicate == null || !predicate.invoke()) {
        doOnError {
            Analytics.sendEvent(event)
        }
    } else {
        this
    }
}

/**
 * The event is sent once per success and never when the Maybe completes empty. With a predicate,
 * it is sent only for values the predicate accepts.
 */
fun <T> Maybe<T>.track(
        event: AnalyticsEvent,
        predicate: ((T) -> Boolean)? = null
): Maybe<T> {
    return if (predicate != null) {
        this.doOnSuccess { data ->
            if (predicate(data)) {
                Analytics.sendEvent(event)
            }
        }
    } else {
        this.doOnSuccess {
            Analytics.sendEvent(event)
        }
    }
}

/**
 * eventProvider runs only after the predicate passes, so it is never called for rejected values.
 */
fun <T> Maybe<T>.track(
        eventProvider: (T) -> AnalyticsEvent,
        predicate: ((T) -> Boolean)? = null
): Maybe<T> {
    return if (predicate != null) {
        doOnSuccess { data ->
            if (predicate(data)) {
                Analytics.sendEvent(eventProvider(data))
            }
        }
    } else {
        doOnSuccess { data ->
            Analytics.sendEvent(eventProvider(data))
        }
    }
}

fun <T> Single<T>.track(
        event: AnalyticsEvent,
        predicate: ((T) -> Boolean)? = null
): Single<T> {
    return if (predicate != null) {
        this.doOnSuccess { data ->
            if (predicate(data)) {
                Analytics.sendEvent(event)
            }
        }
    } else {
        this.doOnSuccess {
            Analytics.sendEvent(event)
        }
    }
}

fun <T> Single<T>.track(
        eventProvider: (T) -> AnalyticsEvent,
        predicate: ((T) -> Boolean)? = null
): Single<T> {
    return if (predicate != null) {
        this.doOnSuccess { data ->
            if (predicate(data)) {
                Analytics.sendEvent(eventProvider(data))
            }
        }
    } else {
        this.doOnSuccess { data ->
            Analytics.sendEvent(eventProvider(data))
        }
    }
}

fun <T> Single<T>.track(eventProvider: (T) -> AnalyticsEvent): Single<T> {
    return this.doOnSuccess { data ->
        Analytics.sendEvent(eventProvider(data))
    }
}

/**
 * The return type is Single<*>, so the element type is lost for any further chaining. The event
 * fires on each error, and the error still reaches subscribers.
 */
fun Single<*>.trackError(event: AnalyticsEvent, predicate: (() -> Boolean)? = null): Single<*> {
    return if (predicate == null || !predicate.invoke()) {
        doOnError {
            Analytics.sendEvent(event)
        }
    } else {
        this
    }
}

fun Observable<*>.trackError(event: AnalyticsEvent, predicate: (() -> Boolean)? = null): Observable<*> {
    return if (predicate == null || !predicate.invoke()) {
        doOnError {
            Analytics.sendEvent(event)
        }
    } else {
        this
    }
}

/**
 * Reports on every accepted onNext item, so three accepted items send the event three times.
 * Completion and errors send nothing.
 */
fun <T> Observable<T>.track(
        event: AnalyticsEvent,
        predicate: ((T) -> Boolean)? = null
): Observable<T> {
    return if (predicate != null) {
        doOnNext { data ->
            if (predicate(data)) {
                Analytics.sendEvent(event)
            }
        }
    } else {
        doOnNext {
            Analytics.sendEvent(event)
        }
    }
}

fun <T> Observable<T>.track(
        eventProvider: (T) -> AnalyticsEvent,
        predicate: ((T) -> Boolean)? = null
): Observable<T> {
    return if (predicate != null) {
        doOnNext { data ->
            if (predicate(data)) {
                Analytics.sendEvent(eventProvider(data))
            }
        }
    } else {
        doOnNext { data ->
            Analytics.sendEvent(eventProvider(data))
        }
    }
}

/**
 * Sends right away on the calling thread. Both this function and the extension below would compile
 * to the same static JVM signature, so the JvmName annotation keeps them apart.
 */
fun track(event: AnalyticsEvent) = Analytics.sendEvent(event)

@JvmName("trackEvent") fun AnalyticsEvent.track() = Analytics.sendEvent(this)
