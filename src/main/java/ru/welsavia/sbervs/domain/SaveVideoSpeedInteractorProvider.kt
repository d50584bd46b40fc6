/*
 * Hands Koin a fresh SaveVideoSpeedInteractor on each invoke, built on the SpeedGateway resolved
 * from the Koin context reachable through applicationContext. Resolution is guarded by the
 * context's shared resolutionStack. The class is checked for presence, pushed, looked up in the
 * bean registry, instantiated by the instance factory and popped, and the popped value is compared
 * with the requested class.
 */
package ru.welsavia.sbervs.domain

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.progress.SaveVideoSpeedInteractor
import ru.welsavia.sbervs.gateway.SpeedGateway

class SaveVideoSpeedInteractorProvider(private val applicationContext: Context) : Function0<SaveVideoSpeedInteractor> {
    override fun invoke(): SaveVideoSpeedInteractor {
        return SaveVideoSpeedInteractor(resolve(SpeedGateway::class) as SpeedGateway)
    }

    // Resolves a dependency through the Koin context, guarding against cyclic resolution
    private fun resolve(clazz: KClass<*>): Any? {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving $clazz")
        if (koinContext.resolutionStack.contains(clazz)) {
            // The whole stack is logged before throwing, so the chain of classes that led back to
            // this one is visible.
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $clazz")
        }
        koinContext.resolutionStack.add(clazz)
        val definition = koinContext.beanRegistry.searchAll(clazz)
        val instance = koinContext.instanceFactory.retrieveInstance<Any>(definition)
        Koin.logger.log("Got instance  $instance")
        val head = koinContext.resolutionStack.pop()
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        return instance
    }
}
