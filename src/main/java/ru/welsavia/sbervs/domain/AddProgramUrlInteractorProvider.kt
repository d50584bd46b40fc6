/*
 * Resolves one dependency through the shared Koin resolution stack and wraps it in an
 * AddProgramUrlInteractor. The class is pushed before the lookup and popped after it, so any
 * nested lookups made while building the instance must leave it on top again.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.program.AddProgramUrlInteractor

/**
 * Builds an AddProgramUrlInteractor from a GetUrlWithAuthExtraHeadersInteractor resolved from
 * Koin.
 */
internal class AddProgramUrlInteractorProvider(
    private val applicationContext: org.koin.dsl.context.Context
) : (() -> AddProgramUrlInteractor) {

    override fun invoke(): AddProgramUrlInteractor {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving ${GetUrlWithAuthExtraHeadersInteractor::class}")
        // A class already on the stack means its own resolution is still in progress, so resolving
        // it again would recurse; that case goes to the else branch.
        if (!koinContext.resolutionStack.contains(GetUrlWithAuthExtraHeadersInteractor::class)) {
            koinContext.resolutionStack.add(GetUrlWithAuthExtraHeadersInteractor::class)
            val instance = koinContext.instanceFactory.retrieveInstance(
                koinContext.beanRegistry.searchAll(
                    GetUrlWithAuthExtraHeadersInteractor::class
                )
            )
            Koin.logger.log("Got instance  $instance")

            val last = koinContext.resolutionStack.pop()
            // Any other head means a nested resolution left the stack unbalanced; clearing it
            // keeps later calls from failing on stale entries.
            if (last != GetUrlWithAuthExtraHeadersInteractor::class) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $last but must be ${GetUrlWithAuthExtraHeadersInteractor::class}")
            }

            val getUrlWithAuthExtraHeadersInteractor =
                instance as GetUrlWithAuthExtraHeadersInteractor

            return AddProgramUrlInteractor(getUrlWithAuthExtraHeadersInteractor)
        } else {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${GetUrlWithAuthExtraHeadersInteractor::class}")
        }
    }
}
