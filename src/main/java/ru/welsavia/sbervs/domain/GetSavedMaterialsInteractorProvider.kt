/*
 * Provides GetSavedMaterialsInteractor objects to Koin, each built around the DownloadsGateway
 * resolved from applicationContext's Koin context. The single resolve call records the gateway
 * class on the context-wide resolutionStack while the bean registry and instance factory produce
 * it. Recursive requests for the same class are caught this way.
 */
package ru.welsavia.sbervs.domain

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.downloads.GetSavedMaterialsInteractor
import ru.welsavia.sbervs.gateway.DownloadsGateway

class GetSavedMaterialsInteractorProvider(private val applicationContext: Context) : Function0<GetSavedMaterialsInteractor> {
    override fun invoke(): GetSavedMaterialsInteractor {
        return GetSavedMaterialsInteractor(resolve(DownloadsGateway::class) as DownloadsGateway)
    }

    // Resolves a dependency through the Koin context, guarding against cyclic resolution
    private fun resolve(clazz: KClass<*>): Any? {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving $clazz")
        if (koinContext.resolutionStack.contains(clazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $clazz")
        }
        // Pushed before the instance factory runs, so any nested resolution it starts sees this
        // class as still in progress and can reject a request for it.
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
