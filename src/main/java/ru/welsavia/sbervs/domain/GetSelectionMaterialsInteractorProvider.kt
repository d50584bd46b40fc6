/*
 * Builds a GetSelectionMaterialsInteractor from one MaterialsGateway taken from the Koin context
 * by hand. The class sits on the context's shared resolutionStack while its definition and
 * instance are looked up, so nested resolutions can spot a cycle. The pop afterwards must return
 * that same class.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.material.GetSelectionMaterialsInteractor
import ru.welsavia.sbervs.gateway.MaterialsGateway

internal class GetSelectionMaterialsInteractorProvider(private val applicationContext: Context) : () -> GetSelectionMaterialsInteractor {

    override fun invoke(): GetSelectionMaterialsInteractor {
        val koinContext = applicationContext.koinContext
        val clazz = MaterialsGateway::class
        Koin.logger.log("Resolving $clazz")
        // This throws when MaterialsGateway is already being resolved further up the stack, for
        // example by a definition that itself needs this interactor.
        if (koinContext.resolutionStack.contains(clazz)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $clazz")
        }
        koinContext.resolutionStack.add(clazz)
        val definition = koinContext.beanRegistry.searchAll(MaterialsGateway::class)
        val instance = koinContext.instanceFactory.retrieveInstance(definition)
        Koin.logger.log("Got instance  $instance")
        val head = koinContext.resolutionStack.pop()
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        // An instance of another type fails this cast and never reaches the interactor.
        val materialsGateway = instance as MaterialsGateway

        return GetSelectionMaterialsInteractor(
            materialsGateway
        )
    }
}
