/*
 * Builds a ProgramStreamsGateway whose only dependency, a ServerApi, is resolved from the Koin
 * context given to the constructor. Resolution pushes ServerApi onto the shared resolution stack,
 * looks up its definition by type, retrieves the instance and pops the stack, throwing if the
 * popped entry is not ServerApi.
 */
package ru.welsavia.sbervs.gateway

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException

import ru.welsavia.sbervs.network.ServerApi

internal class ProgramStreamsGatewayFactory(private val applicationContext: Context) : () -> ProgramStreamsGateway {
    override fun invoke(): ProgramStreamsGateway {
        val serverApi: ServerApi = run {
            val koinContext = applicationContext.koinContext
            val clazz = ServerApi::class
            Koin.logger.log("Resolving $clazz")

            // A class already on the resolution stack means a dependency cycle
            if (koinContext.resolutionStack.contains(clazz)) {
                Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
                throw DependencyResolutionException("Cyclic dependency for $clazz")
            }
            koinContext.resolutionStack.add(clazz)
            val definition = koinContext.beanRegistry.searchAll(ServerApi::class)
            val instance = koinContext.instanceFactory.retrieveInstance<Any>(definition)
            Koin.logger.log("Got instance  $instance")

            // Clearing the stack on a mismatch keeps leftover entries from making later, unrelated
            // resolutions fail the cycle check above.
            val head = koinContext.resolutionStack.pop()
            if (head != clazz) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $head but must be $clazz")
            }
            // The cast throws ClassCastException if the bean is not a ServerApi.
            instance as ServerApi
        }

        return ProgramStreamsGateway(serverApi)
    }
}
