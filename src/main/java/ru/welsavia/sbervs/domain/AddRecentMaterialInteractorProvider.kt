/*
 * Builds an AddRecentMaterialInteractor by resolving a UserGateway and then a MaterialsGateway
 * from the Koin context by hand. Both gateways go through the same steps on the context's shared
 * resolutionStack. First a cycle is rejected and the class is pushed. Then its definition and
 * instance are looked up, and the popped class is checked. Each push is matched by its own pop, so
 * the stack is back where it started before the second gateway is resolved.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.material.AddRecentMaterialInteractor
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.UserGateway

internal class AddRecentMaterialInteractorProvider(private val applicationContext: Context) : () -> AddRecentMaterialInteractor {

    override fun invoke(): AddRecentMaterialInteractor {
        val koinContext = applicationContext.koinContext
        val userClazz = UserGateway::class
        Koin.logger.log("Resolving $userClazz")
        // A class already on the stack is still being built further up, so resolving it again
        // would loop. With a stack of [UserGateway] this throws instead.
        if (koinContext.resolutionStack.contains(userClazz)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $userClazz")
        }
        // The push comes before retrieveInstance so that any nested resolution it starts can see
        // UserGateway in progress and detect a cycle.
        koinContext.resolutionStack.add(userClazz)
        val userDefinition = koinContext.beanRegistry.searchAll(UserGateway::class)
        val userInstance = koinContext.instanceFactory.retrieveInstance(userDefinition)
        Koin.logger.log("Got instance  $userInstance")
        val userHead = koinContext.resolutionStack.pop()
        // The pop must return the class pushed above. Anything else means the stack lost its
        // order, so it is emptied before failing.
        if (userHead != userClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $userHead but must be $userClazz")
        }
        val userGateway = userInstance as UserGateway

        val materialsClazz = MaterialsGateway::class
        Koin.logger.log("Resolving $materialsClazz")
        if (koinContext.resolutionStack.contains(materialsClazz)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $materialsClazz")
        }
        koinContext.resolutionStack.add(materialsClazz)
        val materialsDefinition = koinContext.beanRegistry.searchAll(MaterialsGateway::class)
        val materialsInstance = koinContext.instanceFactory.retrieveInstance(materialsDefinition)
        Koin.logger.log("Got instance  $materialsInstance")
        val materialsHead = koinContext.resolutionStack.pop()
        if (materialsHead != materialsClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $materialsHead but must be $materialsClazz")
        }
        val materialsGateway = materialsInstance as MaterialsGateway

        // Arguments follow the resolution order: user gateway first, then materials gateway.
        return AddRecentMaterialInteractor(
            userGateway, materialsGateway
        )
    }
}
