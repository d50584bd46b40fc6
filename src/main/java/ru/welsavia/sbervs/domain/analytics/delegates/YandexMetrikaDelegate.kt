/*
 * Sets up the AppMetrica SDK once, when an instance is built, and then forwards analytics events
 * to it. Construction activates the SDK with the application context and turns on activity
 * auto-tracking. sendEvent then reports each event by its key.
 */
package ru.welsavia.sbervs.domain.analytics.delegates

import android.app.Application
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import ru.welsavia.sbervs.analytics.AnalyticsDelegate
import ru.welsavia.sbervs.analytics.AnalyticsEvent
import ru.welsavia.sbervs.analytics.ParameterizedEvent

class YandexMetrikaDelegate(application: Application): AnalyticsDelegate {

    init {
        val config = YandexMetricaConfig.newConfigBuilder("YOUR_APP_METRICA_API_KEY")
            .handleFirstActivationAsUpdate(true)
            .withSessionTimeout(SESSION_TIMEOUT_SECS)
            .withAppVersion("2.4.3")
            .build()

        YandexMetrica.activate(application.applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(application)
    }

    override fun sendEvent(event: AnalyticsEvent) {
        // Only a ParameterizedEvent sends a parameter map; every other event is reported with null
        // data.
        val eventData = if (event is ParameterizedEvent) event.eventData else null
        YandexMetrica.reportEvent(event.eventKey, eventData)
    }

    companion object {

        /**
         * Seconds of inactivity after which the SDK starts a new session.
         */
        private const val SESSION_TIMEOUT_SECS = 60
    }
}
