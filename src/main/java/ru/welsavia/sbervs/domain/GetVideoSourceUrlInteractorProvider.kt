/*
 * Turns the DownloadsGateway registered in Koin into a new GetVideoSourceUrlInteractor each time
 * invoke is called. resolve reads the Koin context from applicationContext, logs the request and
 * rejects classes that are already being resolved. It then retrieves the definition and its
 * instance and checks that the popped stack head matches what it pushed.
 */
package ru.welsavia.sbervs.domain

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.downloads.GetVideoSourceUrlInteractor
import ru.welsavia.sbervs.gateway.DownloadsGateway

class GetVideoSourceUrlInteractorProvider(private val applicationContext: Context) : Function0<GetVideoSourceUrlInteractor> {
    override fun invoke(): GetVideoSourceUrlInteractor {
        return GetVideoSourceUrlInteractor(resolve(DownloadsGateway::class) as DownloadsGateway)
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
        // The definition is looked up by the class alone, and the result goes straight to the
        // instance factory.
        val definition = koinContext.beanRegistry.searchAll(clazz)
        val instance = koinContext.instanceFactory.retrieveInstance<Any>(definition)
        Koin.logger.log("Got instance  $instance")
        val head = koinContext.resolutionStack.pop()
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        // The instance is returned untyped, and invoke casts it to DownloadsGateway.
        return instance
    }
}
