package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.material.GetSelectionMaterialsInteractor
import ru.welsavia.sbervs.gateway.MaterialsGateway

/**
 * Builds a new GetSelectionMaterialsInteractor on every invoke from the MaterialsGateway resolved
 * in the held Koin context.
 */
internal class GetSelectionMaterialsInteractorProvider(private val applicationContext: Context) : () -> GetSelectionMaterialsInteractor {

    override fun invoke(): GetSelectionMaterialsInteractor {
        val koinContext = applicationContext.koinContext
        val class1 = MaterialsGateway::class
        Koin.logger.log("Resolving $class1")
        // A repeat entry means MaterialsGateway is being resolved from inside its own resolution.
        // It throws before the push, so the stack stays unchanged.
        if (koinContext.resolutionStack.contains(class1)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class1")
        }
        koinContext.resolutionStack.add(class1)
        val definition = koinContext.beanRegistry.searchAll(MaterialsGateway::class)
        val any = koinContext.instanceFactory.retrieveInstance(definition)
        Koin.logger.log("Got instance  $any")
        val calling = koinContext.resolutionStack.pop()
        if (calling != class1) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling but must be $class1")
        }
        // Unchecked cast: a definition that yields another type throws ClassCastException here.
        val materialsGateway = any as MaterialsGateway

        return GetSelectionMaterialsInteractor(
            materialsGateway
        )
    }
}
