/*
 * Builds a new ProgramsPm on each invoke. It takes the program status from the
 * "program_status_page" Koin property and resolves four dependencies: the streams, auth-header URL
 * and add-URL interactors, and the reload helper. Arguments are evaluated left to right, so the
 * property is read first and the resolutions follow in that order. Every resolution shares the
 * context's resolution stack, pushing its class before retrieval and popping it after.
 */
package ru.welsavia.sbervs.ui

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import org.koin.error.MissingPropertyException
import ru.welsavia.sbervs.domain.GetUrlWithAuthExtraHeadersInteractor
import ru.welsavia.sbervs.domain.program.AddProgramUrlInteractor
import ru.welsavia.sbervs.domain.program.ProgramStatus
import ru.welsavia.sbervs.domain.program.ProgramStreamsInteractor
import ru.welsavia.sbervs.network.ReloadHelper
import ru.welsavia.sbervs.ui.learning.programs.ProgramsPm

internal class ProgramsPmProvider(private val context: Context) : Function0<ProgramsPm> {
    override fun invoke(): ProgramsPm = ProgramsPm(
        programStatus = getPropertyValue<ProgramStatus>("program_status_page"),
        programStreamsInteractor = resolve<ProgramStreamsInteractor>(),
        getUrlWithAuthExtraHeadersInteractor = resolve<GetUrlWithAuthExtraHeadersInteractor>(),
        addProgramUrlInteractor = resolve<AddProgramUrlInteractor>(),
        reloadHelper = resolve<ReloadHelper>()
    )

    /**
     * Throws MissingPropertyException when the key is absent. It also throws it when the stored
     * value is not a ProgramStatus, because as? returns null and the elvis branch runs.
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
        // The push happens before retrieveInstance, so building this instance cannot recursively
        // ask for the same class without tripping the cycle check above.
        koinContext.resolutionStack.add(clazz)
        val definition = koinContext.beanRegistry.searchAll(clazz)
        val instance: Any = koinContext.instanceFactory.retrieveInstance(definition)
        Koin.logger.log("Got instance  $instance")
        val head = koinContext.resolutionStack.pop()
        // The pop must return this same class. On a mismatch the whole stack is cleared so stale
        // entries do not cause false cycle errors on later calls, then the error is thrown.
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        // With a reified T this cast is checked and throws ClassCastException on a mismatched
        // definition.
        return instance as T
    }
}
