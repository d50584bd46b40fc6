/*
 * Builds a VideoPm for the video screen by reading one integer property and then pulling twelve
 * collaborators out of the Koin container by hand. The provider is used as a plain function, so
 * each call to invoke repeats the whole lookup and returns whatever VideoPm.newInstance produces.
 * Every lookup goes through the shared koinContext in the same way: it is checked against the
 * resolution stack for a cycle, pushed, resolved through the instance factory and bean registry,
 * then popped and verified. The lookups run one after another, and any failing step throws, so
 * VideoPm is built only when the property and all twelve dependencies resolve.
 */
package ru.welsavia.sbervs.ui

import org.koin.Koin
import org.koin.KoinContext
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import org.koin.error.MissingPropertyException

import ru.welsavia.sbervs.domain.downloads.GetVideoSourceUrlInteractor
import ru.welsavia.sbervs.domain.progress.GetVideoSpeedInteractor
import ru.welsavia.sbervs.domain.progress.GetVideoWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.SaveVideoProgressInteractor
import ru.welsavia.sbervs.domain.progress.SaveVideoSpeedInteractor
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.StatementsGateway
import ru.welsavia.sbervs.gateway.VideoGateway
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.ui.video.VideoPm

/**
 * Holds only the Koin Context given at construction. The state it reads or changes (properties,
 * resolution stack, registry) lives in that context's koinContext and is shared with every other
 * resolution made through it. Implementing the function type lets the provider be passed wherever
 * a () -> VideoPm factory is expected.
 */
internal class VideoPmProvider(private val applicationContext: Context) : () -> VideoPm {

    /**
     * Reads the property first, so a missing material id fails before any dependency is pushed on
     * the resolution stack. When a block succeeds, it leaves the stack as it found it. The final
     * call hands the collected values to VideoPm.newInstance in the parameter order that call
     * expects.
     */
    override operator fun invoke(): VideoPm {
        // The property resolver is read through the same koinContext used later for resolution, so
        // the material id must already be set as a Koin property when this provider runs.
        val propertyResolver = applicationContext.koinContext.propertyResolver
        // Key presence is checked apart from the cast below so the two failures get different
        // messages: an absent key reports that it can't be found, and a present but unusable value
        // reports the cast.
        if (!propertyResolver.properties.keys.contains("video_screen_material_id")) {
            throw MissingPropertyException("can't find property with key 'video_screen_material_id'")
        }
        // The safe cast accepts only a boxed Int: a value of 42 stored as Int passes, while 42L or
        // "42" yield null and throw. A key that is present but mapped to null also ends in this
        // throw.
        val videoScreenMaterialId = propertyResolver.properties["video_screen_material_id"] as? Int
                ?: throw MissingPropertyException("Can't cast property with key 'video_screen_material_id' to ${Int::class}")

        // Each dependency is resolved through the resolution stack to detect cycles
        val koinContext: KoinContext = applicationContext.koinContext
        // Logging before the check means the debug output names the type being resolved when a
        // cycle or later failure is raised.
        Koin.logger.log("Resolving ${OutIntentsHelper::class}")
        // A type already on the stack is still being resolved further up, for example when this
        // provider runs while OutIntentsHelper itself is being built. Going on would recurse, so
        // it fails fast and logs the current stack.
        if (koinContext.resolutionStack.contains(OutIntentsHelper::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${OutIntentsHelper::class}")
        }
        // Pushing marks this type as in progress, so any nested resolution the instance factory
        // starts for the same type hits the cycle check above.
        koinContext.resolutionStack.add(OutIntentsHelper::class)
        // The bean registry is searched for the class and the instance factory returns an instance
        // from that lookup. The result is typed Any and the one variable is reused by all twelve
        // blocks, each casting it right after its own check.
        var instance: Any = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(OutIntentsHelper::class))
        Koin.logger.log("Got instance  $instance")
        // The pop must return the type this block pushed; any other value means a nested
        // resolution left the stack unbalanced.
        var popped = koinContext.resolutionStack.pop()
        if (popped != OutIntentsHelper::class) {
            // Clearing drops the unbalanced entries so later resolutions are not rejected as false
            // cycles against stale types, and then the error is raised.
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${OutIntentsHelper::class}")
        }
        // The cast comes after the pop check, so a stack error is reported before a wrong-type
        // definition, which would surface here as a ClassCastException.
        val outIntentsHelper = instance as OutIntentsHelper

        // Every block below uses the koinContext read above, and the same stack rules
        // apply. Dependencies are resolved one at a time in this order, and each one is popped
        // before the next is pushed.
        Koin.logger.log("Resolving ${GetVideoWithProgressInteractor::class}")
        if (koinContext.resolutionStack.contains(GetVideoWithProgressInteractor::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${GetVideoWithProgressInteractor::class}")
        }
        koinContext.resolutionStack.add(GetVideoWithProgressInteractor::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(GetVideoWithProgressInteractor::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != GetVideoWithProgressInteractor::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${GetVideoWithProgressInteractor::class}")
        }
        val getVideoWithProgressInteractor = instance as GetVideoWithProgressInteractor

        Koin.logger.log("Resolving ${SaveVideoProgressInteractor::class}")
        if (koinContext.resolutionStack.contains(SaveVideoProgressInteractor::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${SaveVideoProgressInteractor::class}")
        }
        koinContext.resolutionStack.add(SaveVideoProgressInteractor::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(SaveVideoProgressInteractor::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != SaveVideoProgressInteractor::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${SaveVideoProgressInteractor::class}")
        }
        val saveVideoProgressInteractor = instance as SaveVideoProgressInteractor

        Koin.logger.log("Resolving ${GetVideoSourceUrlInteractor::class}")
        if (koinContext.resolutionStack.contains(GetVideoSourceUrlInteractor::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${GetVideoSourceUrlInteractor::class}")
        }
        koinContext.resolutionStack.add(GetVideoSourceUrlInteractor::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(GetVideoSourceUrlInteractor::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != GetVideoSourceUrlInteractor::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${GetVideoSourceUrlInteractor::class}")
        }
        val getVideoSourceUrlInteractor = instance as GetVideoSourceUrlInteractor

        // Gateways come after the three interactors. Because each earlier block has popped its own
        // entry, this order only decides the sequence of log lines and which error shows first
        // when several types fail.
        Koin.logger.log("Resolving ${VideoGateway::class}")
        if (koinContext.resolutionStack.contains(VideoGateway::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${VideoGateway::class}")
        }
        koinContext.resolutionStack.add(VideoGateway::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(VideoGateway::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != VideoGateway::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${VideoGateway::class}")
        }
        val videoGateway = instance as VideoGateway

        Koin.logger.log("Resolving ${StatementsGateway::class}")
        if (koinContext.resolutionStack.contains(StatementsGateway::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${StatementsGateway::class}")
        }
        koinContext.resolutionStack.add(StatementsGateway::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(StatementsGateway::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != StatementsGateway::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${StatementsGateway::class}")
        }
        val statementsGateway = instance as StatementsGateway

        Koin.logger.log("Resolving ${MaterialsGateway::class}")
        if (koinContext.resolutionStack.contains(MaterialsGateway::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${MaterialsGateway::class}")
        }
        koinContext.resolutionStack.add(MaterialsGateway::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(MaterialsGateway::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != MaterialsGateway::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${MaterialsGateway::class}")
        }
        val materialsGateway = instance as MaterialsGateway

        Koin.logger.log("Resolving ${DownloadsGateway::class}")
        if (koinContext.resolutionStack.contains(DownloadsGateway::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${DownloadsGateway::class}")
        }
        koinContext.resolutionStack.add(DownloadsGateway::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(DownloadsGateway::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != DownloadsGateway::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${DownloadsGateway::class}")
        }
        val downloadsGateway = instance as DownloadsGateway

        Koin.logger.log("Resolving ${SaveVideoSpeedInteractor::class}")
        if (koinContext.resolutionStack.contains(SaveVideoSpeedInteractor::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${SaveVideoSpeedInteractor::class}")
        }
        koinContext.resolutionStack.add(SaveVideoSpeedInteractor::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(SaveVideoSpeedInteractor::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != SaveVideoSpeedInteractor::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${SaveVideoSpeedInteractor::class}")
        }
        val saveVideoSpeedInteractor = instance as SaveVideoSpeedInteractor

        Koin.logger.log("Resolving ${GetVideoSpeedInteractor::class}")
        if (koinContext.resolutionStack.contains(GetVideoSpeedInteractor::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${GetVideoSpeedInteractor::class}")
        }
        koinContext.resolutionStack.add(GetVideoSpeedInteractor::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(GetVideoSpeedInteractor::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != GetVideoSpeedInteractor::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${GetVideoSpeedInteractor::class}")
        }
        val getVideoSpeedInteractor = instance as GetVideoSpeedInteractor

        Koin.logger.log("Resolving ${FeedbackGateway::class}")
        if (koinContext.resolutionStack.contains(FeedbackGateway::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${FeedbackGateway::class}")
        }
        koinContext.resolutionStack.add(FeedbackGateway::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(FeedbackGateway::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != FeedbackGateway::class) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${FeedbackGateway::class}")
        }
        val feedbackGateway = instance as FeedbackGateway

        Koin.logger.log("Resolving ${ExceptionLoggerGateway::class}")
        if (koinContext.resolutionStack.contains(ExceptionLoggerGateway::class)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${ExceptionLoggerGateway::class}")
        }
        koinContext.resolutionStack.add(ExceptionLoggerGateway::class)
        instance = koinContext.instanceFactory.retrieveInstance<Any>(koinContext.beanRegistry.searchAll(ExceptionLoggerGateway::class))
        Koin.logger.log("Got instance  $instance")
        popped = koinContext.resolutionStack.pop()
        if (popped != ExceptionLoggerGateway::class) {
            // This block declares no val of its own: instance still holds the
            // ExceptionLoggerGateway result when the return runs, because nothing reassigns it
            // after that retrieval.
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $popped but must be ${ExceptionLoggerGateway::class}")
        }

        // The material id is passed first, followed by the twelve dependencies in resolution
        // order. The last argument is cast inline from instance, so if another block were moved
        // after the ExceptionLoggerGateway one, instance would hold a different type here and the
        // cast would fail.
        return VideoPm.newInstance(videoScreenMaterialId, outIntentsHelper, getVideoWithProgressInteractor, saveVideoProgressInteractor, getVideoSourceUrlInteractor, videoGateway, statementsGateway, materialsGateway, downloadsGateway, saveVideoSpeedInteractor, getVideoSpeedInteractor, feedbackGateway, instance as ExceptionLoggerGateway)
    }
}
