/*
 * Builds a SaveVideoProgressInteractor from three gateways resolved from the Koin context by hand:
 * video, then progress, then user. Each gateway runs the same sequence on the context's shared
 * resolutionStack. First it is refused if its class is already there, then it is pushed, its
 * definition is found and its instance retrieved, and finally it is popped, with the popped class
 * checked against the pushed one. Every push is matched by a pop before the next gateway starts,
 * so at most one of these classes is on the stack at a time. A failure in any step stops the build
 * with an exception, and no interactor is returned.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.progress.SaveVideoProgressInteractor
import ru.welsavia.sbervs.gateway.ProgressGateway
import ru.welsavia.sbervs.gateway.UserGateway
import ru.welsavia.sbervs.gateway.VideoGateway

internal class SaveVideoProgressInteractorProvider(private val context: Context) : () -> SaveVideoProgressInteractor {

    override fun invoke(): SaveVideoProgressInteractor {
        val koinContext = context.koinContext
        val videoClazz = VideoGateway::class
        Koin.logger.log("Resolving $videoClazz")
        // A class already on the stack means an outer resolution is still creating it. For
        // example, a stack of [VideoGateway] would make this throw instead of recursing.
        if (koinContext.resolutionStack.contains(videoClazz)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $videoClazz")
        }
        // The class is pushed before retrieveInstance so that dependencies resolved inside it can
        // see VideoGateway in progress.
        koinContext.resolutionStack.add(videoClazz)
        val videoDefinition = koinContext.beanRegistry.searchAll(VideoGateway::class)
        val videoInstance = koinContext.instanceFactory.retrieveInstance(videoDefinition)
        Koin.logger.log("Got instance  $videoInstance")
        val videoHead = koinContext.resolutionStack.pop()
        // The pop must return the class pushed above. A different head shows the stack was left
        // unbalanced, so it is cleared completely before failing.
        if (videoHead != videoClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $videoHead but must be $videoClazz")
        }
        // A non-matching instance fails this cast before any later gateway is resolved.
        val videoGateway = videoInstance as VideoGateway

        val progressClazz = ProgressGateway::class
        Koin.logger.log("Resolving $progressClazz")
        // The progress gateway is checked the same way. Its lookup starts only after the video
        // gateway has been popped, so it never sees VideoGateway here.
        if (koinContext.resolutionStack.contains(progressClazz)) {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for $progressClazz")
        }
        koinContext.resolutionStack.add(progressClazz)
        val progressDefinition = koinContext.beanRegistry.searchAll(ProgressGateway::class)
        val progressInstance = koinContext.instanceFactory.retrieveInstance(progressDefinition)
        Koin.logger.log("Got instance  $progressInstance")
        val progressHead = koinContext.resolutionStack.pop()
        if (progressHead != progressClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $progressHead but must be $progressClazz")
        }
        val progressGateway = progressInstance as ProgressGateway

        // The user gateway is resolved last. A cycle or head mismatch here still throws, even
        // though the first two gateways were already retrieved.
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

        // Arguments follow the resolution order: video, progress, user.
        return SaveVideoProgressInteractor(
            videoGateway, progressGateway, userGateway
        )
    }
}
