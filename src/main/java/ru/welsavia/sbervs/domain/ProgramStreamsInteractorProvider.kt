/*
 * Resolves ProgramStreamsGateway through the shared Koin resolution stack and wraps it in a
 * ProgramStreamsInteractor; the push before retrieval and the pop after it must stay paired so the
 * stack returns to its prior state.
 */
package ru.welsavia.sbervs.domain

import org.koin.Koin
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.program.ProgramStreamsInteractor
import ru.welsavia.sbervs.gateway.ProgramStreamsGateway

internal class ProgramStreamsInteractorProvider(
    private val applicationContext: org.koin.dsl.context.Context
) : (() -> ProgramStreamsInteractor) {

    override fun invoke(): ProgramStreamsInteractor {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving ${ProgramStreamsGateway::class}")
        // Cycle guard: the gateway class already being on the stack means resolution would
        // re-enter itself.
        if (!koinContext.resolutionStack.contains(ProgramStreamsGateway::class)) {
            koinContext.resolutionStack.add(ProgramStreamsGateway::class)
            val instance = koinContext.instanceFactory.retrieveInstance(
                koinContext.beanRegistry.searchAll(
                    ProgramStreamsGateway::class
                )
            )
            Koin.logger.log("Got instance  $instance")

            val last = koinContext.resolutionStack.pop()
            // A mismatch means entries were left unbalanced; the stack is emptied before throwing.
            if (last != ProgramStreamsGateway::class) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $last but must be ${ProgramStreamsGateway::class}")
            }

            val programStreamsGateway = instance as ProgramStreamsGateway

            return ProgramStreamsInteractor(programStreamsGateway)
        } else {
            // The stack is logged but not changed here, since nothing was pushed in this call.
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for ${ProgramStreamsGateway::class}")
        }
    }
}
