/*
 * Builds a GetFilterCategoriesInteractor by resolving two gateways, FiltersGateway then
 * CategoriesGateway, from the Koin context held by the definition, and passes them to the
 * constructor in that order. Each lookup pushes its class on the shared resolution stack, fetches
 * the instance, pops and checks the head, then casts. Because the first class is popped before the
 * second is pushed, the second cycle check never sees FiltersGateway from this call.
 */
package ru.welsavia.sbervs.domain

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.filter.GetFilterCategoriesInteractor
import ru.welsavia.sbervs.gateway.CategoriesGateway
import ru.welsavia.sbervs.gateway.FiltersGateway

/**
 * Bean definition that builds [GetFilterCategoriesInteractor] from the Koin context.
 */
internal class GetFilterCategoriesInteractorDefinition(private val applicationContext: Context) : Function0<GetFilterCategoriesInteractor>,Lambda<GetFilterCategoriesInteractor>(0) {

    override fun invoke() : GetFilterCategoriesInteractor{
        val koinContext = applicationContext.koinContext

        val filtersClazz: KClass<*> = FiltersGateway::class
        Koin.logger.log("Resolving $filtersClazz")
        // The class being resolved must not already be on the stack, otherwise it is a cycle
        if (koinContext.resolutionStack.contains(filtersClazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $filtersClazz")
        }
        // The push comes before retrieveInstance, so a nested resolution that reaches
        // FiltersGateway again fails the cycle check instead of recursing.
        koinContext.resolutionStack.add(filtersClazz)
        val filtersDefinition = koinContext.beanRegistry.searchAll(filtersClazz)
        val filtersInstance = koinContext.instanceFactory.retrieveInstance<Any?>(filtersDefinition)
        Koin.logger.log("Got instance  $filtersInstance")
        val filtersHead = koinContext.resolutionStack.pop()
        if (filtersHead != filtersClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $filtersHead but must be $filtersClazz")
        }
        // The cast throws if the registry returned null or an instance of another type, since
        // FiltersGateway is a non-null type.
        val filtersGateway = filtersInstance as FiltersGateway

        val categoriesClazz: KClass<*> = CategoriesGateway::class
        Koin.logger.log("Resolving $categoriesClazz")
        // A matching pop above restored the stack to what it held before invoke started, so this
        // check sees only those entries; for example, an empty stack is empty again here.
        if (koinContext.resolutionStack.contains(categoriesClazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $categoriesClazz")
        }
        koinContext.resolutionStack.add(categoriesClazz)
        val categoriesDefinition = koinContext.beanRegistry.searchAll(categoriesClazz)
        val categoriesInstance = koinContext.instanceFactory.retrieveInstance<Any?>(categoriesDefinition)
        Koin.logger.log("Got instance  $categoriesInstance")
        val categoriesHead = koinContext.resolutionStack.pop()
        // A mismatch clears the whole stack, not only this entry, before throwing.
        if (categoriesHead != categoriesClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $categoriesHead but must be $categoriesClazz")
        }
        val categoriesGateway = categoriesInstance as CategoriesGateway

        return  GetFilterCategoriesInteractor(
            filtersGateway,
            categoriesGateway
        )
    }
}
