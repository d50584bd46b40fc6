/*
 * Creates a LocationGateway on each call, wrapping the ReactiveLocationProvider that the held Koin
 * context resolves.
 */
package ru.welsavia.sbervs.gateway

import pl.charmas.android.reactivelocation2.ReactiveLocationProvider

internal class LocationGatewayProvider(private val applicationContext: org.koin.dsl.context.Context) : Function0<LocationGateway> {

    override fun invoke(): LocationGateway = LocationGateway(this.applicationContext.get<ReactiveLocationProvider>())

}
