/*
 * Creates a NetworkStateGateway per call from the Android Context resolved through the held Koin
 * context.
 */
package ru.welsavia.sbervs.gateway


internal class NetworkStateGatewayProvider(private val applicationContext: org.koin.dsl.context.Context) : Function0<NetworkStateGateway> {

    override fun invoke(): NetworkStateGateway = NetworkStateGateway(this.applicationContext.get<android.content.Context>())

}
