/*
 * Acts as a Koin factory for GetAudioSpeedInteractor: invoke resolves the SpeedGateway from
 * applicationContext's Koin context and hands it to a fresh interactor. resolve adds the class to
 * the context's resolutionStack before the instance factory runs and removes it afterwards. A
 * class requested again while it is still on the stack is reported as a cycle.
 */
package ru.welsavia.sbervs.domain

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.progress.GetAudioSpeedInteractor
import ru.welsavia.sbervs.gateway.SpeedGateway

class GetAudioSpeedInteractorProvider(private val applicationContext: Context) : Function0<GetAudioSpeedInteractor> {
    override fun invoke(): GetAudioSpeedInteractor {
        return GetAudioSpeedInteractor(resolve(SpeedGateway::class) as SpeedGateway)
    }

    // Resolves a dependency through the Koin context, guarding against cyclic resolution
    private fun resolve(clazz: KClass<*>): Any? {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving $clazz")
        // For example, if building SpeedGateway asked for SpeedGateway again, the inner call finds
        // it already on the stack here and throws.
        if (koinContext.resolutionStack.contains(clazz)) {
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
