/*
 * Builds a GetAudioBookSourceUrlsInteractor on each invoke, wiring in the DownloadsGateway found
 * in the Koin context that applicationContext holds. The lookup goes through resolve, which pushes
 * the class onto the context's shared resolutionStack. It then asks the bean registry and instance
 * factory for the object and pops the class again.
 */
package ru.welsavia.sbervs.domain

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.downloads.GetAudioBookSourceUrlsInteractor
import ru.welsavia.sbervs.gateway.DownloadsGateway

class GetAudioBookSourceUrlsInteractorProvider(private val applicationContext: Context) : Function0<GetAudioBookSourceUrlsInteractor> {
    override fun invoke(): GetAudioBookSourceUrlsInteractor {
        // A null result or an object of any other type makes this cast throw, so no interactor is
        // built.
        return GetAudioBookSourceUrlsInteractor(resolve(DownloadsGateway::class) as DownloadsGateway)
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
        // Lookups made while the gateway was being built pushed and popped their own entries, so
        // the top must be this class again.
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        return instance
    }
}
