/*
 * Builds a GetUserDataInteractor from a NetworkStateGateway and a UserGateway, resolved from the
 * Koin context by hand in that order. For each gateway, the class is checked against and pushed
 * onto the context's shared resolutionStack, its definition and instance are fetched, and the pop
 * must return that same class. The first push and pop cancel out, so the stack holds only the
 * caller's entries when the second gateway starts.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.profile.GetUserDataInteractor
import ru.welsavia.sbervs.gateway.NetworkStateGateway
import ru.welsavia.sbervs.gateway.UserGateway

internal class GetUserDataInteractorProvider(private val applicationContext: Context) : () -> GetUserDataInteractor {

    override fun invoke(): GetUserDataInteractor {
        val koinContext = applicationContext.koinContext
        val networkStateClazz = NetworkStateGateway::class
        Koin.logger.log("Resolving $networkStateClazz")
        // If NetworkStateGateway's own creation needs this interactor, the stack already holds
        // that class, and this throws rather than recursing.
        if (koinContext.resolutionStack.contains(networkStateClazz)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $networkStateClazz")
        }
        // The push has to come before retrieveInstance, or nested lookups could not see this
        // resolution in progress.
        koinContext.resolutionStack.add(networkStateClazz)
        val networkStateDefinition = koinContext.beanRegistry.searchAll(NetworkStateGateway::class)
        val networkStateInstance = koinContext.instanceFactory.retrieveInstance(networkStateDefinition)
        Koin.logger.log("Got instance  $networkStateInstance")
        val networkStateHead = koinContext.resolutionStack.pop()
        // A mismatched head means a nested step left the stack unbalanced. Clearing it drops every
        // entry, including the caller's, before the error is thrown.
        if (networkStateHead != networkStateClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $networkStateHead but must be $networkStateClazz")
        }
        val networkStateGateway = networkStateInstance as NetworkStateGateway

        val userClazz = UserGateway::class
        Koin.logger.log("Resolving $userClazz")
        if (koinContext.resolutionStack.contains(userClazz)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $userClazz")
        }
        koinContext.resolutionStack.add(userClazz)
        val userDefinition = koinContext.beanRegistry.searchAll(UserGateway::class)
        val userInstance = koinContext.instanceFactory.retrieveInstance(userDefinition)
        Koin.logger.log("Got instance  $userInstance")
        val userHead = koinContext.resolutionStack.pop()
        if (userHead != userClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $userHead but must be $userClazz")
        }
        val userGateway = userInstance as UserGateway

        // Argument order matches the order of resolution: network state, then user.
        return GetUserDataInteractor(
            networkStateGateway, userGateway
        )
    }
}
