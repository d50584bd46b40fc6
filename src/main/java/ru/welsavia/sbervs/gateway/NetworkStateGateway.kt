/*
 * Holds one Boolean relay. checkConnected seeds it during construction, and a receiver registered
 * in init refreshes it on each connectivity broadcast. isNetworkConnected is the only read path,
 * because the relay is private.
 */
package ru.welsavia.sbervs.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.jakewharton.rxrelay2.BehaviorRelay
import io.reactivex.Observable

/**
 * Tracks connectivity through the system broadcast; subscribers get the current state at once,
 * then every change.
 */
class NetworkStateGateway(private val context: Context) {

    /**
     * Declared before isConnected because property initializers run in order, and the relay's seed
     * value comes from checkConnected, which reads this field.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val isConnected = BehaviorRelay.createDefault(checkConnected())

    init {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = isConnected.accept(checkConnected())
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * A broadcast may repeat the current state, and distinctUntilChanged drops such repeats, so
     * after the first value subscribers see only real transitions.
     */
    fun isNetworkConnected(): Observable<Boolean> = isConnected.hide().distinctUntilChanged()

    /**
     * No active network counts as disconnected, because a null activeNetworkInfo makes the
     * comparison false.
     */
    private fun checkConnected() = connectivityManager.activeNetworkInfo?.isConnected == true
}
