/*
 * Wires the app's HTTP stack into the Koin container: Retrofit service interfaces, the OkHttp
 * clients behind them, and the interceptors and helpers those clients use. Two named OkHttp
 * clients are registered. The common one runs the auth-header, accept-header and error
 * interceptors, while the no-headers one runs only the logging and Stetho network interceptors.
 * AuthApi is built on the no-headers client, and ErrorsInterceptor takes AuthApi, so resolving
 * AuthApi never needs the common client. Every Retrofit service shares the Moshi converter and
 * RxJava2 call adapter set up in createApi.
 */
package ru.welsavia.sbervs.network

import com.facebook.stetho.okhttp3.StethoInterceptor
import com.squareup.moshi.Moshi
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.module.AndroidModule
import org.koin.dsl.context.Context
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import ru.welsavia.sbervs.gateway.AuthGateway
import ru.welsavia.sbervs.gateway.NetworkStateGateway
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.system.NetworkHelper
import ru.welsavia.sbervs.system.ResourceHelper
import timber.log.Timber

class NetworkModule : AndroidModule() {

    override fun context(): Context = applicationContext {
        // The base URLs for the APIs come from this local instance. It is separate from the
        // NetworkConfig bean registered below, because createNetworkConfig builds a new object on
        // each call.
        val config = createNetworkConfig()

        bean { createNetworkConfig() }

        bean { createApi<AuthApi>(get(OKHTTP_NO_HEADERS), get(), config.authUrl) }
        bean { createApi<ServerApi>(get(OKHTTP_COMMON), get(), config.baseUrl) }
        // UserApi targets the auth URL but, unlike AuthApi, goes through the common client and its
        // interceptors.
        bean { createApi<UserApi>(get(OKHTTP_COMMON), get(), config.authUrl) }
        bean { createApi<FeedbackApi>(get(OKHTTP_COMMON), get(), config.feedbackUrl) }

        bean(OKHTTP_COMMON) {
            createOkHttpClient(
                authHeadersInterceptor = get(),
                acceptHeadersInterceptor = get(),
                errorsInterceptor = get()
            )
        }

        bean(OKHTTP_NO_HEADERS) {
            createOkHttpClient(
                authHeadersInterceptor = null,
                acceptHeadersInterceptor = null,
                errorsInterceptor = null
            )
        }

        bean {
            AuthHeadersInterceptor(
                get<AuthStateStorage>(),
                get<ResourceHelper>()
            )
        }

        bean {
            AuthHelper(
                get<AuthGateway>(),
                get<NetworkConfig>(),
                get<AuthConfig>(),
                get<AuthStateStorage>()
            )
        }

        bean { AcceptHeadersInterceptor(get<ResourceHelper>()) }

        bean {
            ErrorsInterceptor(
                get<AuthApi>(),
                get<AuthConfig>(),
                get<AuthStateStorage>(),
                get<ResourceHelper>(),
                get<NetworkHelper>()
            )
        }

        // This is registered as a factory, so each lookup builds a new ReloadHelper, unlike the
        // single-instance beans above.
        factory { ReloadHelper(get<NetworkStateGateway>()) }
    }

    private inline fun <reified T> createApi(
        client: OkHttpClient,
        moshi: Moshi,
        baseUrl: String
    ): T {
        val retrofit = Retrofit
            .Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        return retrofit.create(T::class.java)
    }

    private fun createOkHttpClient(
        authHeadersInterceptor: AuthHeadersInterceptor?,
        acceptHeadersInterceptor: AcceptHeadersInterceptor?,
        errorsInterceptor: ErrorsInterceptor?
    ): OkHttpClient {
        return OkHttpClient.Builder().apply {
            connectTimeout(60, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)
            // Application interceptors run in the order they are added and null ones are skipped.
            // So auth headers are set first, accept headers second, and the errors interceptor
            // sees the request with both already added.
            authHeadersInterceptor?.let { addInterceptor(authHeadersInterceptor) }
            acceptHeadersInterceptor?.let { addInterceptor(acceptHeadersInterceptor) }
            errorsInterceptor?.let { addInterceptor(errorsInterceptor) }
            // Network interceptors run after all application interceptors, so these logs show the
            // headers added above. BODY level logs full request and response bodies.
            addNetworkInterceptor(loggingInterceptor())
            addNetworkInterceptor(curlLoggingInterceptor())
            addNetworkInterceptor(StethoInterceptor())
        }.build()
    }

    private fun loggingInterceptor(): Interceptor = HttpLoggingInterceptor(
        HttpLoggingInterceptor.Logger { message -> Timber.tag("OkHttp").d(message) }
    ).apply { level = HttpLoggingInterceptor.Level.BODY }

    private fun curlLoggingInterceptor(): Interceptor = CurlLoggingInterceptor(
        HttpLoggingInterceptor.Logger { message -> Timber.tag("Curl").d(message) }
    )

    private fun createNetworkConfig(): NetworkConfig = ProdNetworkConfig()

    companion object {
        const val OKHTTP_COMMON = "OKHTTP_COMMON"
        const val OKHTTP_NO_HEADERS = "OKHTTP_NO_HEADERS"
    }
}
