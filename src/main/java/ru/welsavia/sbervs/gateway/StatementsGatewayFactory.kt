/*
 * Builds a StatementsGateway from a ServerApi and a UserGateway, each resolved in turn from the
 * Koin context given to the constructor. Both lookups follow the same sequence on the shared
 * resolution stack: push, search by type, retrieve, pop and verify. The first resolution must
 * therefore leave the stack as it found it before the second begins.
 */
package ru.welsavia.sbervs.gateway

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException

import ru.welsavia.sbervs.network.ServerApi

internal class StatementsGatewayFactory(private val applicationContext: Context) : () -> StatementsGateway {
    override fun invoke(): StatementsGateway {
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

            // If the popped entry is not ServerApi, the stack is cleared and an exception is
            // thrown, so the UserGateway lookup below never runs.
            val head = koinContext.resolutionStack.pop()
            if (head != clazz) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $head but must be $clazz")
            }
            instance as ServerApi
        }

        // UserGateway is resolved only after ServerApi has been popped, so ServerApi is no longer
        // on the stack here. The UserGateway definition may therefore depend on ServerApi without
        // triggering a cycle error.
        val userGateway: UserGateway = run {
            val koinContext = applicationContext.koinContext
            val clazz = UserGateway::class
            Koin.logger.log("Resolving $clazz")

            if (koinContext.resolutionStack.contains(clazz)) {
                Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
                throw DependencyResolutionException("Cyclic dependency for $clazz")
            }
            koinContext.resolutionStack.add(clazz)
            val definition = koinContext.beanRegistry.searchAll(UserGateway::class)
            val instance = koinContext.instanceFactory.retrieveInstance<Any>(definition)
            Koin.logger.log("Got instance  $instance")

            val head = koinContext.resolutionStack.pop()
            if (head != clazz) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $head but must be $clazz")
            }
            // Throws ClassCastException if the definition found for UserGateway yields an object
            // of another type.
            instance as UserGateway
        }

        return StatementsGateway(serverApi, userGateway)
    }
}
