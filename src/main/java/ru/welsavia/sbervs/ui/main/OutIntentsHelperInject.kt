/*
 * Supplies an OutIntentsHelper from the global standalone Koin context each time it is invoked,
 * using a definition found by name or by type. Each branch brackets the lookup with a push and a
 * pop of the type on the context's resolution stack. That stack lets nested resolutions detect a
 * cycle back to OutIntentsHelper. Since all resolutions in the context share it, success and
 * failure paths both remove exactly the entry they added.
 */
package ru.welsavia.sbervs.ui.main

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.error.DependencyResolutionException
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.system.OutIntentsHelper

/**
 * Resolves OutIntentsHelper from the standalone Koin context:
 * by [name] when it is not empty, otherwise by type.
 *
 * @return instance for OutIntentsHelper type
 * @see [org.koin.standalone.StandAloneContext]
 */
class OutIntentsHelperInject(private val name: String) : Function0<OutIntentsHelper?> {
    override fun invoke(): OutIntentsHelper? {
        with(StandAloneContext.koinContext) {
            return if (name.isEmpty()) {
                val kClass: KClass<*> = OutIntentsHelper::class
                Koin.logger.log("Resolving $kClass")
                // Runs before anything is pushed: with OutIntentsHelper already on the stack from
                // an outer call, this call throws and leaves the stack as it was.
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                // The push marks OutIntentsHelper as in progress for everything resolved while its
                // instance is being created.
                resolutionStack.add(kClass)
                try {
                    val definition = beanRegistry.searchAll(OutIntentsHelper::class)
                    instanceFactory.retrieveInstance<OutIntentsHelper>(definition)
                } catch (e: Throwable) {
                    // A failed lookup or creation takes the type off the stack again, so later
                    // resolutions see no false cycle.
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        // Executed only after a normal return from retrieval; the popped entry
                        // should be the type pushed above if nested calls stayed balanced.
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            } else {
                val kClass: KClass<*> = OutIntentsHelper::class
                Koin.logger.log("Resolving $kClass")
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                resolutionStack.add(kClass)
                try {
                    // Here the registry is searched by the given name instead of by type; the
                    // stack entry remains the type.
                    val definition = beanRegistry.searchByName(name)
                    instanceFactory.retrieveInstance<OutIntentsHelper>(definition)
                } catch (e: Throwable) {
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            // Emptying the whole stack on a mismatch resets it for later
                            // resolutions, and throwing means the retrieved instance is never
                            // handed out.
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            }
        }
    }
}
