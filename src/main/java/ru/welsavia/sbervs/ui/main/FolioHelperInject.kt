/*
 * Looks up a FolioHelper in the standalone Koin context whenever the object is called, by name or
 * by type. Both paths follow one sequence against the context's shared resolution stack: reject a
 * type already being resolved, push it, fetch the definition and instance, then pop and confirm
 * the top matched. Because the stack is common to the whole context, an unbalanced step here would
 * disturb unrelated resolutions that follow.
 */
package ru.welsavia.sbervs.ui.main

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.error.DependencyResolutionException
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.system.FolioHelper

/**
 * Resolves FolioHelper from the standalone Koin context:
 * by [name] when it is not empty, otherwise by type.
 *
 * @return instance for FolioHelper type
 * @see [org.koin.standalone.StandAloneContext]
 */
class FolioHelperInject(private val name: String) : Function0<FolioHelper?> {
    override fun invoke(): FolioHelper? {
        with(StandAloneContext.koinContext) {
            return if (name.isEmpty()) {
                val kClass: KClass<*> = FolioHelper::class
                Koin.logger.log("Resolving $kClass")
                // Rejecting before the push means a request for FolioHelper made while a
                // FolioHelper is being built fails with the stack unchanged.
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                resolutionStack.add(kClass)
                try {
                    val definition = beanRegistry.searchAll(FolioHelper::class)
                    // The instance factory builds or returns the instance for the found
                    // definition; nested resolutions during that step push and pop on the same
                    // stack.
                    instanceFactory.retrieveInstance<FolioHelper>(definition)
                } catch (e: Throwable) {
                    // A failed lookup or creation takes the type off the stack again, so later
                    // resolutions see no false cycle.
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        // Only reached when nothing was thrown; the catch above already handled
                        // the failure pop, so each push is matched by one pop.
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            } else {
                val kClass: KClass<*> = FolioHelper::class
                Koin.logger.log("Resolving $kClass")
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                resolutionStack.add(kClass)
                try {
                    // The name picks the definition, yet FolioHelper is the type pushed, so cycles
                    // are still detected per type.
                    val definition = beanRegistry.searchByName(name)
                    instanceFactory.retrieveInstance<FolioHelper>(definition)
                } catch (e: Throwable) {
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            // A wrong top means the stack fell out of balance; clearing it
                            // prevents false cycle errors later, and the caller gets an exception
                            // instead of the instance.
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            }
        }
    }
}
