package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.material.AddRecentMaterialInteractor
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

/**
 * Resolves UserGateway, then MaterialsGateway, and passes them in that order to the constructor. A
 * new interactor is built on every invoke.
 */
internal class AddRecentMaterialInteractorProvider(private val applicationContext: Context) : () -> AddRecentMaterialInteractor {

    override fun invoke(): AddRecentMaterialInteractor {
        val koinContext = applicationContext.koinContext
        val class1 = UserGateway::class
        Koin.logger.log("Resolving $class1")
        if (koinContext.resolutionStack.contains(class1)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class1")
        }
        koinContext.resolutionStack.add(class1)
        val definition = koinContext.beanRegistry.searchAll(UserGateway::class)
        val any = koinContext.instanceFactory.retrieveInstance(definition)
        Koin.logger.log("Got instance  $any")
        val calling = koinContext.resolutionStack.pop()
        if (calling != class1) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling but must be $class1")
        }
        val userGateway = any as UserGateway

        // Both lookups use the same context, so they share one resolution stack. UserGateway was
        // popped above, so it cannot trip the cycle check for MaterialsGateway.
        val koinContext1 = applicationContext.koinContext
        val class2 = MaterialsGateway::class
        Koin.logger.log("Resolving $class2")
        if (koinContext1.resolutionStack.contains(class2)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext1.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class2")
        }
        koinContext1.resolutionStack.add(class2)
        val definition1 = koinContext1.beanRegistry.searchAll(MaterialsGateway::class)
        val any1 = koinContext1.instanceFactory.retrieveInstance(definition1)
        Koin.logger.log("Got instance  $any1")
        val calling1 = koinContext1.resolutionStack.pop()
        // The head must be the class pushed above. Otherwise the stack is cleared before throwing,
        // so later lookups do not read leftover entries as cycles.
        if (calling1 != class2) {
            koinContext1.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling1 but must be $class2")
        }
        val materialsGateway = any1 as MaterialsGateway

        return AddRecentMaterialInteractor(
            userGateway, materialsGateway
        )
    }
}
