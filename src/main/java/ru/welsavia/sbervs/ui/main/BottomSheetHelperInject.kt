/*
 * Produces a BottomSheetHelper on demand from the standalone Koin context, looked up by name or by
 * type. Each branch pairs a push of the type onto the context's resolution stack with a pop after
 * retrieval. That shared stack lets a resolution nested inside instance creation notice a request
 * for BottomSheetHelper that is still being built. Calls must leave the stack as they found it, or
 * later resolutions in the whole context misreport cycles.
 */
package ru.welsavia.sbervs.ui.main

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.error.DependencyResolutionException
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.system.BottomSheetHelper

/**
 * Resolves BottomSheetHelper from the standalone Koin context:
 * by [name] when it is not empty, otherwise by type.
 *
 * @return instance for BottomSheetHelper type
 * @see [org.koin.standalone.StandAloneContext]
 */
class BottomSheetHelperInject(private val name: String) : Function0<BottomSheetHelper?> {
    override fun invoke(): BottomSheetHelper? {
        with(StandAloneContext.koinContext) {
            return if (name.isEmpty()) {
                val kClass: KClass<*> = BottomSheetHelper::class
                Koin.logger.log("Resolving $kClass")
                // Example: with the stack holding only BottomSheetHelper, a second request for it
                // from inside its own creation finds it here and throws before pushing again.
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                // Pushed before the lookup so that anything resolved while the instance is created
                // sees this type as in progress.
                resolutionStack.add(kClass)
                try {
                    val definition = beanRegistry.searchAll(BottomSheetHelper::class)
                    instanceFactory.retrieveInstance<BottomSheetHelper>(definition)
                } catch (e: Throwable) {
                    // A failed lookup or creation takes the type off the stack again, so later
                    // resolutions see no false cycle.
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        // The also block runs only when retrieval returned normally; any failure
                        // already popped and rethrew, so exactly one pop happens per push.
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            } else {
                val kClass: KClass<*> = BottomSheetHelper::class
                Koin.logger.log("Resolving $kClass")
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                resolutionStack.add(kClass)
                try {
                    // Only the definition search differs from the type branch; the cycle
                    // bookkeeping still keys on BottomSheetHelper itself.
                    val definition = beanRegistry.searchByName(name)
                    instanceFactory.retrieveInstance<BottomSheetHelper>(definition)
                } catch (e: Throwable) {
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            // Clearing the whole stack rather than one entry resets the context
                            // after an unbalanced nested resolution, and the instance is not
                            // returned.
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            }
        }
    }
}
