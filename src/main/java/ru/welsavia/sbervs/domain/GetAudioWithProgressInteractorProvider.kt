/*
 * Builds a GetAudioWithProgressInteractor from two dependencies fetched one after another from the
 * shared Koin context. Each dependency goes through the same cycle: check the resolution stack for
 * a cycle, push its class, retrieve the instance from the bean registry, pop, and verify the
 * popped class. The second lookup starts only after the first is fully popped, so at that point
 * the stack again holds only the caller's entries.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.downloads.GetAudioBookSourceUrlsInteractor
import ru.welsavia.sbervs.domain.progress.GetAudioWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.GetMaterialWithProgressInteractor

/**
 * Implements a no-argument function type, so an instance can be passed wherever a () ->
 * GetAudioWithProgressInteractor factory is expected; each call builds a new interactor.
 */
internal class GetAudioWithProgressInteractorProvider(
    private val applicationContext: org.koin.dsl.context.Context
) : (() -> GetAudioWithProgressInteractor) {

    override fun invoke(): GetAudioWithProgressInteractor {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving ${GetMaterialWithProgressInteractor::class}")
        if (!koinContext.resolutionStack.contains(GetMaterialWithProgressInteractor::class)) {
            koinContext.resolutionStack.add(GetMaterialWithProgressInteractor::class)
            val materialInstance = koinContext.instanceFactory.retrieveInstance(
                koinContext.beanRegistry.searchAll(
                    GetMaterialWithProgressInteractor::class
                )
            )
            Koin.logger.log("Got instance  $materialInstance")

            val materialHead = koinContext.resolutionStack.pop()
            // If a nested resolution pushed something without popping it, the popped class
            // differs; for example, stack [X, GetMaterialWithProgressInteractor, Y] pops Y and
            // throws after emptying the stack.
            if (materialHead != GetMaterialWithProgressInteractor::class) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $materialHead but must be ${GetMaterialWithProgressInteractor::class}")
            }

            // The unchecked as cast throws ClassCastException if the registry returned something
            // of another type.
            val getMaterialWithProgressInteractor = materialInstance as GetMaterialWithProgressInteractor

            Koin.logger.log("Resolving ${GetAudioBookSourceUrlsInteractor::class}")
            if (!koinContext.resolutionStack.contains(GetAudioBookSourceUrlsInteractor::class)) {
                koinContext.resolutionStack.add(GetAudioBookSourceUrlsInteractor::class)
                val sourceUrlsInstance = koinContext.instanceFactory.retrieveInstance(
                    koinContext.beanRegistry.searchAll(
                        GetAudioBookSourceUrlsInteractor::class
                    )
                )
                Koin.logger.log("Got instance  $sourceUrlsInstance")

                val sourceUrlsHead = koinContext.resolutionStack.pop()
                if (sourceUrlsHead != GetAudioBookSourceUrlsInteractor::class) {
                    koinContext.resolutionStack.clear()
                    throw IllegalStateException("Calling HEAD was $sourceUrlsHead but must be ${GetAudioBookSourceUrlsInteractor::class}")
                }

                val getAudioBookSourceUrlsInteractor = sourceUrlsInstance as GetAudioBookSourceUrlsInteractor

                return GetAudioWithProgressInteractor(
                    getMaterialWithProgressInteractor,
                    getAudioBookSourceUrlsInteractor
                )
            } else {
                Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
                throw DependencyResolutionException("Cyclic dependency for ${GetAudioBookSourceUrlsInteractor::class}")
            }
        } else {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${GetMaterialWithProgressInteractor::class}")
        }
    }
}
