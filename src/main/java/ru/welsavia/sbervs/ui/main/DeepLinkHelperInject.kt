/*
 * Returns a DeepLinkHelper taken from the global standalone Koin context, found by name or by
 * type. Around each lookup the code keeps the context's resolution stack in step: it rejects a
 * type already in progress, pushes the type, asks the instance factory for the instance and pops
 * afterwards. The stack is shared with every other resolution in that context, so the push and pop
 * must stay balanced on success and on failure.
 */
package ru.welsavia.sbervs.ui.main

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.error.DependencyResolutionException
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.system.DeepLinkHelper

/**
 * Resolves DeepLinkHelper from the standalone Koin context:
 * by [name] when it is not empty, otherwise by type.
 *
 * @return instance for DeepLinkHelper type
 * @see [org.koin.standalone.StandAloneContext]
 */
class DeepLinkHelperInject(private val name: String) : Function0<DeepLinkHelper?> {
    override fun invoke(): DeepLinkHelper? {
        with(StandAloneContext.koinContext) {
            return if (name.isEmpty()) {
                val kClass: KClass<*> = DeepLinkHelper::class
                Koin.logger.log("Resolving $kClass")
                // The contains check comes first so that a cycle is reported without touching the
                // stack; e.g. stack [DeepLinkHelper] and another request for DeepLinkHelper fails
                // here.
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                resolutionStack.add(kClass)
                try {
                    val definition = beanRegistry.searchAll(DeepLinkHelper::class)
                    // Any throwable from the search or from instance creation lands in the catch
                    // below; only a returned value reaches the also block.
                    instanceFactory.retrieveInstance<DeepLinkHelper>(definition)
                } catch (e: Throwable) {
                    // A failed lookup or creation takes the type off the stack again, so later
                    // resolutions see no false cycle.
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        // After a balanced run the top is this type again; popping it returns the
                        // stack to the state it had when invoke began.
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            } else {
                val kClass: KClass<*> = DeepLinkHelper::class
                Koin.logger.log("Resolving $kClass")
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                resolutionStack.add(kClass)
                try {
                    // A name lookup still records the type on the stack, so cycle detection stays
                    // per type rather than per name.
                    val definition = beanRegistry.searchByName(name)
                    instanceFactory.retrieveInstance<DeepLinkHelper>(definition)
                } catch (e: Throwable) {
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            // On a mismatched top the stack is wiped entirely and an exception
                            // replaces the instance, so no caller receives a result from an
                            // unbalanced state.
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            }
        }
    }
}
