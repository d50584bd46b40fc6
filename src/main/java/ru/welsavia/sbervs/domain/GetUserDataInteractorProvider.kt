package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.profile.GetUserDataInteractor
import ru.welsavia.sbervs.gateway.NetworkStateGateway
import ru.welsavia.sbervs.gateway.UserGateway

/**
 * Resolves NetworkStateGateway first and UserGateway second. Both are passed to the constructor by
 * position.
 */
internal class GetUserDataInteractorProvider(private val applicationContext: Context) : () -> GetUserDataInteractor {

    override fun invoke(): GetUserDataInteractor {
        val koinContext = applicationContext.koinContext
        val class1 = NetworkStateGateway::class
        Koin.logger.log("Resolving $class1")
        if (koinContext.resolutionStack.contains(class1)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class1")
        }
        // The push marks NetworkStateGateway as in progress for any nested lookup. For example,
        // stack [] becomes [NetworkStateGateway], and the pop below returns it to [].
        koinContext.resolutionStack.add(class1)
        val definition = koinContext.beanRegistry.searchAll(NetworkStateGateway::class)
        val any = koinContext.instanceFactory.retrieveInstance(definition)
        Koin.logger.log("Got instance  $any")
        val calling = koinContext.resolutionStack.pop()
        if (calling != class1) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling but must be $class1")
        }
        val networkStateGateway = any as NetworkStateGateway

        val koinContext1 = applicationContext.koinContext
        val class2 = UserGateway::class
        Koin.logger.log("Resolving $class2")
        // Fails with DependencyResolutionException when UserGateway is reached from within its own
        // resolution. The full stack is logged first.
        if (koinContext1.resolutionStack.contains(class2)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext1.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class2")
        }
        koinContext1.resolutionStack.add(class2)
        val definition1 = koinContext1.beanRegistry.searchAll(UserGateway::class)
        val any1 = koinContext1.instanceFactory.retrieveInstance(definition1)
        Koin.logger.log("Got instance  $any1")
        val calling1 = koinContext1.resolutionStack.pop()
        if (calling1 != class2) {
            koinContext1.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling1 but must be $class2")
        }
        // Throws ClassCastException if the definition found yields something other than a
        // UserGateway.
        val userGateway = any1 as UserGateway

        return GetUserDataInteractor(
            networkStateGateway, userGateway
        )
    }
}
