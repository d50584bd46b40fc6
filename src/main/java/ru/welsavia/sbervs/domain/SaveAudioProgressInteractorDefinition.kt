/*
 * Builds a SaveAudioProgressInteractor from two gateways, ProgressGateway and UserGateway,
 * resolved in that order through the Koin context held by the definition. For each one, the class
 * is pushed on the shared resolution stack, the instance is retrieved, and the stack head is
 * popped and compared with the pushed class; only then is the instance cast. The constructor
 * receives the progress gateway first and the user gateway second.
 */
package ru.welsavia.sbervs.domain

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.progress.SaveAudioProgressInteractor
import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.gateway.UserGateway

/**
 * Bean definition that builds [SaveAudioProgressInteractor] from the Koin context.
 */
internal class SaveAudioProgressInteractorDefinition(private val applicationContext: Context) : Function0<SaveAudioProgressInteractor>,Lambda<SaveAudioProgressInteractor>(0) {

    override fun invoke() : SaveAudioProgressInteractor{
        val koinContext = applicationContext.koinContext

        val progressClazz: KClass<*> = ProgressGateway::class
        Koin.logger.log("Resolving $progressClazz")
        // The class being resolved must not already be on the stack, otherwise it is a cycle
        if (koinContext.resolutionStack.contains(progressClazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $progressClazz")
        }
        // The push comes before the lookup, so a nested resolution that needs ProgressGateway
        // again trips the contains check above.
        koinContext.resolutionStack.add(progressClazz)
        val progressDefinition = koinContext.beanRegistry.searchAll(progressClazz)
        val progressInstance = koinContext.instanceFactory.retrieveInstance<Any?>(progressDefinition)
        Koin.logger.log("Got instance  $progressInstance")
        val progressHead = koinContext.resolutionStack.pop()
        if (progressHead != progressClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $progressHead but must be $progressClazz")
        }
        // Casting a null or differently typed instance throws here rather than inside the
        // interactor.
        val progressGateway = progressInstance as ProgressGateway

        val userClazz: KClass<*> = UserGateway::class
        Koin.logger.log("Resolving $userClazz")
        // ProgressGateway was already popped, so this check sees only entries pushed before invoke
        // started; for example, an empty stack is empty again here.
        if (koinContext.resolutionStack.contains(userClazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $userClazz")
        }
        koinContext.resolutionStack.add(userClazz)
        val userDefinition = koinContext.beanRegistry.searchAll(userClazz)
        val userInstance = koinContext.instanceFactory.retrieveInstance<Any?>(userDefinition)
        Koin.logger.log("Got instance  $userInstance")
        val userHead = koinContext.resolutionStack.pop()
        // A mismatched head empties the stack entirely before throwing.
        if (userHead != userClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $userHead but must be $userClazz")
        }
        val userGateway = userInstance as UserGateway

        return  SaveAudioProgressInteractor(
            progressGateway,
            userGateway
        )
    }
}
