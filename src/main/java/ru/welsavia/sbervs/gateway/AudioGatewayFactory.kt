/*
 * Builds an AudioGatewayImpl from an Android Context and a StatementsGateway, both resolved from
 * the Koin context passed to the constructor. Each one is resolved in its own run block with the
 * same steps on the shared resolution stack: push the class, search the bean registry by type,
 * retrieve the instance, then pop and check. The Context is resolved first, so an exception there
 * means the StatementsGateway is never looked up.
 */
package ru.welsavia.sbervs.gateway

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException

/**
 * Implements the no-argument function type, so the factory can be handed over as a lambda that
 * produces an AudioGatewayImpl.
 */
internal class AudioGatewayFactory(private val applicationContext: Context) : () -> AudioGatewayImpl {
    override fun invoke(): AudioGatewayImpl {
        val context: android.content.Context = run {
            val koinContext = applicationContext.koinContext
            val clazz = android.content.Context::class
            Koin.logger.log("Resolving $clazz")

            // A class already on the resolution stack means a dependency cycle
            if (koinContext.resolutionStack.contains(clazz)) {
                Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
                throw DependencyResolutionException("Cyclic dependency for $clazz")
            }
            // The class is pushed before retrieval so that any resolution nested inside building
            // the Context finds it on the stack and is reported as a cycle.
            koinContext.resolutionStack.add(clazz)
            val definition = koinContext.beanRegistry.searchAll(android.content.Context::class)
            val instance = koinContext.instanceFactory.retrieveInstance<Any>(definition)
            Koin.logger.log("Got instance  $instance")

            // The popped entry must be the class pushed above. Any other value means the stack was
            // left unbalanced, so it is cleared before throwing, which keeps stale entries from
            // failing later cycle checks.
            val head = koinContext.resolutionStack.pop()
            if (head != clazz) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $head but must be $clazz")
            }
            // The unchecked cast throws ClassCastException if the bean found is not a Context.
            instance as android.content.Context
        }

        val statementsGateway: StatementsGateway = run {
            val koinContext = applicationContext.koinContext
            val clazz = StatementsGateway::class
            Koin.logger.log("Resolving $clazz")

            if (koinContext.resolutionStack.contains(clazz)) {
                Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
                throw DependencyResolutionException("Cyclic dependency for $clazz")
            }
            koinContext.resolutionStack.add(clazz)
            val definition = koinContext.beanRegistry.searchAll(StatementsGateway::class)
            val instance = koinContext.instanceFactory.retrieveInstance<Any>(definition)
            Koin.logger.log("Got instance  $instance")

            val head = koinContext.resolutionStack.pop()
            if (head != clazz) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $head but must be $clazz")
            }
            instance as StatementsGateway
        }

        return AudioGatewayImpl(context, statementsGateway)
    }
}
