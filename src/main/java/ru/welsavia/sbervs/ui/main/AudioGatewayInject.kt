/*
 * Resolves an AudioGateway from the global standalone Koin context on each invocation, choosing
 * its definition by name or by type. Both branches wrap the lookup in the same bookkeeping on the
 * context's resolution stack, which every resolution in that context shares. The type is refused
 * if already there, then pushed, the instance retrieved, and the top popped and checked against
 * this type.
 */
package ru.welsavia.sbervs.ui.main

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.error.DependencyResolutionException
import org.koin.standalone.StandAloneContext
import ru.welsavia.sbervs.gateway.AudioGateway

/**
 * Resolves AudioGateway from the standalone Koin context:
 * by [name] when it is not empty, otherwise by type.
 *
 * @return instance for AudioGateway type
 * @see [org.koin.standalone.StandAloneContext]
 */
class AudioGatewayInject(private val name: String) : Function0<AudioGateway?> {
    override fun invoke(): AudioGateway? {
        with(StandAloneContext.koinContext) {
            return if (name.isEmpty()) {
                val kClass: KClass<*> = AudioGateway::class
                Koin.logger.log("Resolving $kClass")
                // Checked before the push, so a detected cycle throws with the stack untouched: if
                // building an AudioGateway asks for AudioGateway again, that inner call stops
                // here.
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                resolutionStack.add(kClass)
                try {
                    val definition = beanRegistry.searchAll(AudioGateway::class)
                    instanceFactory.retrieveInstance<AudioGateway>(definition)
                } catch (e: Throwable) {
                    // A failed lookup or creation takes the type off the stack again, so later
                    // resolutions see no false cycle.
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        // Reached only on success, since failures were rethrown above; balanced
                        // nested resolutions leave this type on top, so popping restores the stack
                        // to its state before the call.
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            } else {
                val kClass: KClass<*> = AudioGateway::class
                Koin.logger.log("Resolving $kClass")
                if (resolutionStack.contains(kClass)) {
                    Koin.logger.log("Cyclic dependency error stack : $resolutionStack")
                    throw DependencyResolutionException("Cyclic dependency for $kClass")
                }
                resolutionStack.add(kClass)
                try {
                    // The stack still records the type, not the name, so a named AudioGateway
                    // whose creation resolves any other AudioGateway trips the cycle check above.
                    val definition = beanRegistry.searchByName(name)
                    instanceFactory.retrieveInstance<AudioGateway>(definition)
                } catch (e: Throwable) {
                    resolutionStack.pop()
                    throw e
                }
                    .also {
                        Koin.logger.log("Got instance  $it")
                        val hc = resolutionStack.pop()
                        if (hc != kClass) {
                            // A different top means the stack is out of balance; it is emptied so
                            // stale entries raise no false cycle errors later, and the retrieved
                            // instance is dropped.
                            resolutionStack.clear()
                            throw IllegalStateException("Calling HEAD was $hc but must be $kClass")
                        }
                    }
            }
        }
    }
}
