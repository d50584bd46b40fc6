/*
 * Serves as the Koin factory for SaveAudioSpeedInteractor, giving each new interactor the
 * SpeedGateway taken from applicationContext's Koin context. The private resolve step brackets
 * instance retrieval with a push and a pop on the context's resolutionStack. It throws
 * DependencyResolutionException for a class already on the stack and IllegalStateException when
 * the popped entry differs.
 */
package ru.welsavia.sbervs.domain

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.progress.SaveAudioSpeedInteractor
import ru.welsavia.sbervs.gateway.SpeedGateway

class SaveAudioSpeedInteractorProvider(private val applicationContext: Context) : Function0<SaveAudioSpeedInteractor> {
    override fun invoke(): SaveAudioSpeedInteractor {
        return SaveAudioSpeedInteractor(resolve(SpeedGateway::class) as SpeedGateway)
    }

    // Resolves a dependency through the Koin context, guarding against cyclic resolution
    private fun resolve(clazz: KClass<*>): Any? {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving $clazz")
        if (koinContext.resolutionStack.contains(clazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $clazz")
        }
        koinContext.resolutionStack.add(clazz)
        val definition = koinContext.beanRegistry.searchAll(clazz)
        val instance = koinContext.instanceFactory.retrieveInstance<Any>(definition)
        Koin.logger.log("Got instance  $instance")
        val head = koinContext.resolutionStack.pop()
        // A mismatch means nested lookups left the stack unbalanced: a stack of [A, SpeedGateway,
        // B] pops B instead of SpeedGateway.
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        return instance
    }
}
