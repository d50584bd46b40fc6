// Stand-in for Yandex AppMetrica (com.yandex.metrica): only the members this app calls; logs, sends nothing.
package com.yandex.metrica

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log

class YandexMetricaConfig private constructor(
    val apiKey: String,
    val firstActivationAsUpdate: Boolean,
    val sessionTimeout: Int?,
    val appVersion: String?
) {
    class Builder internal constructor(private val apiKey: String) {
        private var firstActivationAsUpdate = false
        private var sessionTimeout: Int? = null
        private var appVersion: String? = null

        fun handleFirstActivationAsUpdate(value: Boolean) = apply { firstActivationAsUpdate = value }
        fun withSessionTimeout(sessionTimeout: Int) = apply { this.sessionTimeout = sessionTimeout }
        fun withAppVersion(appVersion: String) = apply { this.appVersion = appVersion }
        fun build() = YandexMetricaConfig(apiKey, firstActivationAsUpdate, sessionTimeout, appVersion)
    }

    override fun toString() =
        "YandexMetricaConfig(firstActivationAsUpdate=$firstActivationAsUpdate, sessionTimeout=$sessionTimeout, appVersion=$appVersion)"

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object YandexMetrica {
    private const val TAG = "YandexMetrica"
    private var config: YandexMetricaConfig? = null

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        // This stub ignores the context and only keeps the config for reportEvent's check; the
        // real AppMetrica uses the context to start the library, and this stub starts no
        // reporting.
        this.config = config
        Log.i(TAG, "activated with $config")
    }

    /** Logs each activity's resume and pause, as automatic session tracking would see them. */
    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = Log.d(TAG, "resume ${activity.javaClass.simpleName}").let { }
            override fun onActivityPaused(activity: Activity) = Log.d(TAG, "pause ${activity.javaClass.simpleName}").let { }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    @JvmStatic
    fun reportEvent(eventName: String, attributes: Map<String, Any>?) {
        if (config == null) Log.w(TAG, "reportEvent before activate")
        Log.i(TAG, "event $eventName ${attributes.orEmpty()}")
    }
}
