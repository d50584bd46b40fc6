/*
 * Builds an IsFeedbackRequiredInteractor by resolving a FeedbackGateway and then a
 * NetworkStateGateway from the Koin context by hand. Each resolution brackets its definition and
 * instance lookup with a push and a pop on the context's shared resolutionStack. It fails with
 * DependencyResolutionException when the class is already on the stack, and with
 * IllegalStateException when the pop returns a different class. Because each push is popped before
 * the next begins, the two gateways never see each other on the stack.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.feedback.IsFeedbackRequiredInteractor
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.gateway.NetworkStateGateway

internal class IsFeedbackRequiredInteractorProvider(private val applicationContext: Context) : () -> IsFeedbackRequiredInteractor {

    override fun invoke(): IsFeedbackRequiredInteractor {
        val koinContext = applicationContext.koinContext
        val feedbackClazz = FeedbackGateway::class
        Koin.logger.log("Resolving $feedbackClazz")
        // A class found here is still being built by an outer resolution. For example, a stack of
        // [FeedbackGateway] means FeedbackGateway needs this interactor, so this throws.
        if (koinContext.resolutionStack.contains(feedbackClazz)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $feedbackClazz")
        }
        // The class is pushed before retrieving the instance so that anything resolved during
        // retrieveInstance can detect a loop back to FeedbackGateway.
        koinContext.resolutionStack.add(feedbackClazz)
        val feedbackDefinition = koinContext.beanRegistry.searchAll(FeedbackGateway::class)
        val feedbackInstance = koinContext.instanceFactory.retrieveInstance(feedbackDefinition)
        Koin.logger.log("Got instance  $feedbackInstance")
        val feedbackHead = koinContext.resolutionStack.pop()
        // Only the class pushed above may come off here. Otherwise the whole stack is cleared,
        // which also discards any entries from outer resolutions.
        if (feedbackHead != feedbackClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $feedbackHead but must be $feedbackClazz")
        }
        // A wrong type fails at this cast instead of inside the interactor.
        val feedbackGateway = feedbackInstance as FeedbackGateway

        val networkStateClazz = NetworkStateGateway::class
        Koin.logger.log("Resolving $networkStateClazz")
        if (koinContext.resolutionStack.contains(networkStateClazz)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $networkStateClazz")
        }
        koinContext.resolutionStack.add(networkStateClazz)
        val networkStateDefinition = koinContext.beanRegistry.searchAll(NetworkStateGateway::class)
        val networkStateInstance = koinContext.instanceFactory.retrieveInstance(networkStateDefinition)
        Koin.logger.log("Got instance  $networkStateInstance")
        val networkStateHead = koinContext.resolutionStack.pop()
        // The same head check is repeated for the second gateway, so an imbalance from either
        // lookup is caught right after it happens.
        if (networkStateHead != networkStateClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $networkStateHead but must be $networkStateClazz")
        }
        val networkStateGateway = networkStateInstance as NetworkStateGateway

        return IsFeedbackRequiredInteractor(
            feedbackGateway, networkStateGateway
        )
    }
}
