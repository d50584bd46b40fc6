/*
 * Creates a ProjectsGateway per call around the ServerApi resolved from the held Koin context.
 */
package ru.welsavia.sbervs.gateway

import ru.welsavia.sbervs.network.ServerApi

internal class ProjectsGatewayProvider(private val applicationContext: org.koin.dsl.context.Context) : Function0<ProjectsGateway> {

    override fun invoke(): ProjectsGateway = ProjectsGateway(this.applicationContext.get<ServerApi>())

}
