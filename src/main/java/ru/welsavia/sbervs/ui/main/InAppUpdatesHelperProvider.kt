package ru.welsavia.sbervs.ui.main

import kotlin.reflect.KClass

import org.koin.Koin
import org.koin.core.bean.BeanDefinition
import org.koin.error.DependencyResolutionException
import org.koin.standalone.StandAloneContext

import ru.welsavia.sbervs.system.InAppUpdatesHelper

/**
 * Lazily resolves [InAppUpdatesHelper] from the standalone Koin context,
 * by bean name when one is given, otherwise by type.
 */
class InAppUpdatesHelperProvider (val name: String = "") : Function0<InAppUpdatesHelper> {
    override fun invoke(): InAppUpdatesHelper {
        val context = StandAloneContext.koinContext
        val resolvable: KClass<InAppUpdatesHelper> = InAppUpdatesHelper::class
        Koin.logger.log("Resolving " + resolvable)
        // A type already on the resolution stack is being resolved further up, so resolving it
        // again would recurse forever; fail instead.
        if (context.resolutionStack.contains(resolvable)) {
            Koin.logger.log("Cyclic dependency error stack : " + context.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + resolvable)
        }
        context.resolutionStack.add(resolvable)
        val generated = try {
            // An empty name, the default, means resolve by type rather than by bean name.
            val definition: BeanDefinition<*> = if (name.isEmpty()) {
                context.beanRegistry.searchAll(InAppUpdatesHelper::class)
            } else {
                context.beanRegistry.searchByName(name)
            }
            context.instanceFactory.retrieveInstance<InAppUpdatesHelper>(definition)
        } catch (e: Throwable) {
            // A failed lookup or creation takes the type off the stack again, so later resolutions
            // see no false cycle.
            context.resolutionStack.pop()
            throw e
        }
        Koin.logger.log("Got instance  " + generated)
        // The pop must return the type pushed above; if not, the stack is out of order and is
        // cleared so later resolutions start clean.
        val headStack = context.resolutionStack.pop()
        if (headStack != resolvable) {
            context.resolutionStack.clear()
            throw IllegalStateException(
                "Calling HEAD was " + headStack + " but must be " + resolvable
            )
        }
        return generated
    }
}
