package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.progress.SaveVideoProgressInteractor
import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.gateway.UserGateway
import ru.welsavia.sbervs.gateway.VideoGateway

/**
 * Builds a new SaveVideoProgressInteractor on every invoke. Its three gateways are resolved in
 * turn: VideoGateway, ProgressGateway, UserGateway.
 */
internal class SaveVideoProgressInteractorProvider(private val context: Context) : () -> SaveVideoProgressInteractor {

    override fun invoke(): SaveVideoProgressInteractor {
        val koinContext = context.koinContext
        val class1 = VideoGateway::class
        Koin.logger.log("Resolving $class1")
        if (koinContext.resolutionStack.contains(class1)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class1")
        }
        // Each lookup pushes before retrieval and pops after, so the stack is balanced between
        // lookups. For example, [] becomes [VideoGateway] and is back to [] before ProgressGateway
        // is pushed.
        koinContext.resolutionStack.add(class1)
        val definition = koinContext.beanRegistry.searchAll(VideoGateway::class)
        val any = koinContext.instanceFactory.retrieveInstance(definition)
        Koin.logger.log("Got instance  $any")
        val calling = koinContext.resolutionStack.pop()
        if (calling != class1) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling but must be $class1")
        }
        val videoGateway = any as VideoGateway

        val koinContext1 = context.koinContext
        val class2 = ProgressGateway::class
        Koin.logger.log("Resolving $class2")
        // Only classes still being resolved are on the stack. The finished VideoGateway lookup
        // therefore cannot cause a false cycle here.
        if (koinContext1.resolutionStack.contains(class2)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext1.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class2")
        }
        koinContext1.resolutionStack.add(class2)
        val definition1 = koinContext1.beanRegistry.searchAll(ProgressGateway::class)
        val any1 = koinContext1.instanceFactory.retrieveInstance(definition1)
        Koin.logger.log("Got instance  $any1")
        val calling1 = koinContext1.resolutionStack.pop()
        if (calling1 != class2) {
            koinContext1.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling1 but must be $class2")
        }
        val progressGateway = any1 as ProgressGateway

        val koinContext2 = context.koinContext
        val class3 = UserGateway::class
        Koin.logger.log("Resolving $class3")
        if (koinContext2.resolutionStack.contains(class3)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext2.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class3")
        }
        koinContext2.resolutionStack.add(class3)
        val definition2 = koinContext2.beanRegistry.searchAll(UserGateway::class)
        val any2 = koinContext2.instanceFactory.retrieveInstance(definition2)
        Koin.logger.log("Got instance  $any2")
        val calling2 = koinContext2.resolutionStack.pop()
        // A mismatched head means a nested lookup left the stack inconsistent. The stack is
        // cleared so following resolutions start empty, and then the error is raised.
        if (calling2 != class3) {
            koinContext2.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling2 but must be $class3")
        }
        val userGateway = any2 as UserGateway

        return SaveVideoProgressInteractor(
            videoGateway, progressGateway, userGateway
        )
    }
}
