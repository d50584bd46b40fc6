/*
 * Builds a ConfirmFilterInteractor on demand by resolving its single FiltersGateway dependency
 * through the Koin context held by the definition. The lookup pushes the class on the shared
 * resolution stack, fetches the instance, then pops and checks the head before casting, so nested
 * lookups can detect cycles and an unbalanced stack is caught.
 */
package ru.welsavia.sbervs.domain

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.filter.ConfirmFilterInteractor
import ru.welsavia.sbervs.gateway.FiltersGateway

/**
 * Bean definition that builds [ConfirmFilterInteractor] from the Koin context.
 */
internal class ConfirmFilterInteractorDefinition(private val applicationContext: Context) : Function0<ConfirmFilterInteractor>,Lambda<ConfirmFilterInteractor>(0) {

    override fun invoke() : ConfirmFilterInteractor{
        val koinContext = applicationContext.koinContext
        val filtersClazz: KClass<*> = FiltersGateway::class
        Koin.logger.log("Resolving $filtersClazz")
        // The class being resolved must not already be on the stack, otherwise it is a cycle
        if (koinContext.resolutionStack.contains(filtersClazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $filtersClazz")
        }
        // Pushing before the lookup lets any nested resolution triggered by retrieveInstance see
        // FiltersGateway on the stack and reject a path that leads back to it.
        koinContext.resolutionStack.add(filtersClazz)
        val filtersDefinition = koinContext.beanRegistry.searchAll(filtersClazz)
        val filtersInstance = koinContext.instanceFactory.retrieveInstance<Any?>(filtersDefinition)
        Koin.logger.log("Got instance  $filtersInstance")
        // The pop must return FiltersGateway; anything else means a nested resolution left the
        // stack out of balance, so the stack is cleared before throwing.
        val filtersHead = koinContext.resolutionStack.pop()
        if (filtersHead != filtersClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $filtersHead but must be $filtersClazz")
        }
        val filtersGateway = filtersInstance as FiltersGateway

        return  ConfirmFilterInteractor(
            filtersGateway
        )
    }
}
