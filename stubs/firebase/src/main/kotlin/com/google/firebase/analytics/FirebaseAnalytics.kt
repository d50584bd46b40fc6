// Stand-in for Firebase Analytics (com.google.firebase.analytics): only the members this app calls; logs, sends nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name $params")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val shared by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = shared
    }
}
