/*
 * Creates GetRecentMaterialsInteractor through Koin, resolving two gateways from the context held
 * in applicationContext. Each resolve call pushes its class onto the shared resolutionStack,
 * fetches the definition and instance, and pops the class. The stack is back to its earlier state
 * between the two lookups.
 */
package ru.welsavia.sbervs.domain

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.material.GetRecentMaterialsInteractor
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

class GetRecentMaterialsInteractorProvider(private val applicationContext: Context) : Function0<GetRecentMaterialsInteractor> {
    override fun invoke(): GetRecentMaterialsInteractor {
        // Arguments are evaluated left to right, so MaterialsGateway is resolved before
        // UserGateway, and a failure in the first means the second is never attempted.
        return GetRecentMaterialsInteractor(resolve(MaterialsGateway::class) as MaterialsGateway,
                resolve(UserGateway::class) as UserGateway)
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
        if (head != clazz) {
            // The stack is emptied before throwing, which drops every entry, including those
            // pushed by callers further up.
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        return instance
    }
}
