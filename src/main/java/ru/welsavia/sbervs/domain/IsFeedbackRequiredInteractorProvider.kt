package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.feedback.IsFeedbackRequiredInteractor
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.gateway.NetworkStateGateway

/**
 * Builds a new IsFeedbackRequiredInteractor on every invoke. Its two gateways are resolved from
 * the Koin context held here.
 */
internal class IsFeedbackRequiredInteractorProvider(private val applicationContext: Context) : () -> IsFeedbackRequiredInteractor {

    override fun invoke(): IsFeedbackRequiredInteractor {
        val koinContext = applicationContext.koinContext
        val class1 = FeedbackGateway::class
        Koin.logger.log("Resolving $class1")
        // A repeat entry means FeedbackGateway is being resolved from inside its own resolution.
        // It throws before the push, so the stack is left as it was.
        if (koinContext.resolutionStack.contains(class1)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class1")
        }
        // Pushed before retrieval so nested lookups can see it. For example, stack [A] becomes [A,
        // FeedbackGateway], and the pop below restores [A].
        koinContext.resolutionStack.add(class1)
        val definition = koinContext.beanRegistry.searchAll(FeedbackGateway::class)
        val any = koinContext.instanceFactory.retrieveInstance(definition)
        Koin.logger.log("Got instance  $any")
        val calling = koinContext.resolutionStack.pop()
        // Any other head means a nested lookup left the stack unbalanced. Clearing it stops
        // leftover entries from looking like cycles later.
        if (calling != class1) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling but must be $class1")
        }
        val feedbackGateway = any as FeedbackGateway

        val koinContext1 = applicationContext.koinContext
        val class2 = NetworkStateGateway::class
        Koin.logger.log("Resolving $class2")
        if (koinContext1.resolutionStack.contains(class2)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext1.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $class2")
        }
        koinContext1.resolutionStack.add(class2)
        val definition1 = koinContext1.beanRegistry.searchAll(NetworkStateGateway::class)
        val any1 = koinContext1.instanceFactory.retrieveInstance(definition1)
        Koin.logger.log("Got instance  $any1")
        val calling1 = koinContext1.resolutionStack.pop()
        if (calling1 != class2) {
            koinContext1.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $calling1 but must be $class2")
        }
        val networkStateGateway = any1 as NetworkStateGateway

        return IsFeedbackRequiredInteractor(
            feedbackGateway, networkStateGateway
        )
    }
}
