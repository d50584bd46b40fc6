/*
 * Wires global services once per process in onCreate. Koin starts first with every module from
 * allModules. Font injection, the file downloader, a global RxJava error policy and two analytics
 * delegates are then set up in that order. The Rx handler decides which late errors are tolerated
 * and which end the process.
 */
package ru.welsavia.sbervs

import android.app.Application
import com.google.android.gms.tasks.RuntimeExecutionException
import com.liulishuo.filedownloader.FileDownloader
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.koin.android.ext.android.startAndroidContext
import ru.welsavia.sbervs.analytics.Analytics
import ru.welsavia.sbervs.analytics.delegates.FirebaseAnalyticsDelegate
import ru.welsavia.sbervs.domain.analytics.delegates.YandexMetrikaDelegate
import timber.log.Timber

class TheApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs first, because definitions from allModules become resolvable only after this call.
        initKoin()
        initLogging()
        initCalligraphy()
        initStetho()
        initFileDownloader()
        initRxErrorHandler()
        initAnalytics()
    }

    private fun initFileDownloader() {
        FileDownloader.setupOnApplicationOnCreate(this)
    }

    private fun initLogging() {
    }


    private fun initKoin() {
        startAndroidContext(this, allModules())
    }

    private fun initCalligraphy() {
        // Every inflated view passes through the Calligraphy interceptor. Text gets the font named
        // by font_main_regular unless the view sets the fontPath attribute.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath(getString(R.string.font_main_regular))
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
    }

    private fun initRxErrorHandler() {
        // Process-wide hook for errors RxJava cannot deliver, such as a failure arriving after the
        // subscriber disposed. An UndeliverableException caused by UnknownHostException is logged
        // and dropped. One caused by an IOException, one with no cause, or a bare
        // SocketTimeoutException is rethrown.
        RxJavaPlugins.setErrorHandler { error: Throwable ->
            val cause = error.cause

            // Undelivered network errors are only logged, everything else crashes the app
            if (error is UndeliverableException &&
                ((cause is SocketTimeoutException) || (cause is SSLException) || (cause is UnknownHostException))
            ) {
                Timber.e(error)
                return@setErrorHandler
            }

            // Throwing from inside the handler propagates on the current thread and, unless
            // something catches it, terminates the app.
            throw RuntimeExecutionException(error)
        }
    }

    private fun initStetho() {
    }

    private fun initAnalytics() {
        Analytics.initDelegate(
            FirebaseAnalyticsDelegate(this),
            YandexMetrikaDelegate(this)
        )
    }
}
