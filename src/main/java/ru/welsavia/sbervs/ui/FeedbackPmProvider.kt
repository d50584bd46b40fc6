/*
 * Builds a new FeedbackPm on each invoke. It reads the screen type from the Koin property map,
 * then resolves the two gateways in argument order. Each resolution goes through the context's
 * shared resolution stack: the class is pushed, the instance is retrieved, and the class is popped
 * again.
 */
package ru.welsavia.sbervs.ui

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import org.koin.error.MissingPropertyException
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.gateway.SendFeedbackGateway
import ru.welsavia.sbervs.ui.feedback.FeedbackPm
import ru.welsavia.sbervs.ui.feedback.FeedbackType

internal class FeedbackPmProvider(private val context: Context) : Function0<FeedbackPm> {
    override fun invoke(): FeedbackPm = FeedbackPm(
        feedbackType = getPropertyValue<FeedbackType>("feedback_screen_type"),
        feedbackGateway = resolve<FeedbackGateway>(),
        sendFeedbackGateway = resolve<SendFeedbackGateway>()
    )

    /**
     * Reified T lets both the safe cast and the error message use the real type. An absent key and
     * a value of another type both end in MissingPropertyException, with different messages.
     */
    private inline fun <reified T : Any> getPropertyValue(key: String): T {
        val propertyResolver = context.koinContext.propertyResolver
        if (!propertyResolver.properties.keys.contains(key)) {
            throw MissingPropertyException("can't find property with key '$key'")
        }
        return propertyResolver.properties[key] as? T
            ?: throw MissingPropertyException("Can't cast property with key '$key' to ${T::class}")
    }

    private inline fun <reified T : Any> resolve(): T {
        val koinContext = context.koinContext
        val clazz = T::class
        Koin.logger.log("Resolving $clazz")
        // A class already on the resolution stack means a dependency cycle
        if (koinContext.resolutionStack.contains(clazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $clazz")
        }
        // The class is pushed before retrieveInstance, so any nested resolution made while
        // building this instance finds it on the stack and can report a cycle.
        koinContext.resolutionStack.add(clazz)
        val definition = koinContext.beanRegistry.searchAll(clazz)
        val instance: Any = koinContext.instanceFactory.retrieveInstance(definition)
        Koin.logger.log("Got instance  $instance")
        val head = koinContext.resolutionStack.pop()
        // The popped entry must be the class pushed above. Otherwise the stack is out of balance,
        // and it is emptied so later resolutions do not start with stale entries.
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        // With a reified T this cast is checked, so a definition yielding another type throws
        // ClassCastException here.
        return instance as T
    }
}
