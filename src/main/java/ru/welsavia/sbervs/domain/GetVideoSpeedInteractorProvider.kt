/*
 * Resolves SpeedGateway from the shared Koin context and wraps it in a GetVideoSpeedInteractor,
 * using the resolution stack to guard against cycles.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.progress.GetVideoSpeedInteractor
import ru.welsavia.sbervs.gateway.SpeedGateway

internal class GetVideoSpeedInteractorProvider(
    private val applicationContext: org.koin.dsl.context.Context
) : (() -> GetVideoSpeedInteractor) {

    override fun invoke(): GetVideoSpeedInteractor {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving ${SpeedGateway::class}")
        // Fails fast with DependencyResolutionException if SpeedGateway is already being resolved
        // further up the stack, instead of recursing.
        if (!koinContext.resolutionStack.contains(SpeedGateway::class)) {
            koinContext.resolutionStack.add(SpeedGateway::class)
            val instance = koinContext.instanceFactory.retrieveInstance(
                koinContext.beanRegistry.searchAll(
                    SpeedGateway::class
                )
            )
            Koin.logger.log("Got instance  $instance")

            val last = koinContext.resolutionStack.pop()
            // Checks that nested lookups popped what they pushed; on a mismatch the whole stack is
            // cleared before the IllegalStateException, so later resolutions start empty.
            if (last != SpeedGateway::class) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $last but must be ${SpeedGateway::class}")
            }

            // The cast throws ClassCastException if the bean is of another type.
            val gateway = instance as SpeedGateway

            return GetVideoSpeedInteractor(gateway)
        } else {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${SpeedGateway::class}")
        }
    }
}
