/*
 * Builds a UserGateway from a UserApi and a SharedPreferences instance, both taken from the Koin
 * context given to the constructor. UserApi is found by type, while the preferences come from the
 * bean named auth_prefs. Both still go through the same push, retrieve, pop and verify steps on
 * the shared resolution stack. UserApi is resolved and popped first, so it is no longer on the
 * stack while the preferences are being created.
 */
package ru.welsavia.sbervs.gateway

import android.content.SharedPreferences

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException

import ru.welsavia.sbervs.network.UserApi

internal class UserGatewayFactory(private val applicationContext: Context) : () -> UserGateway {
    override fun invoke(): UserGateway {
        val userApi: UserApi = run {
            val koinContext = applicationContext.koinContext
            val clazz = UserApi::class
            Koin.logger.log("Resolving $clazz")

            // A class already on the resolution stack means a dependency cycle
            if (koinContext.resolutionStack.contains(clazz)) {
                Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
                throw DependencyResolutionException("Cyclic dependency for $clazz")
            }
            koinContext.resolutionStack.add(clazz)
            val definition = koinContext.beanRegistry.searchAll(UserApi::class)
            val instance = koinContext.instanceFactory.retrieveInstance<Any>(definition)
            Koin.logger.log("Got instance  $instance")

            val head = koinContext.resolutionStack.pop()
            if (head != clazz) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $head but must be $clazz")
            }
            instance as UserApi
        }

        val preferences: SharedPreferences = run {
            val koinContext = applicationContext.koinContext
            // The stack entry is the SharedPreferences class even though the lookup is by name.
            // Any nested resolution that pushes SharedPreferences is therefore reported as a
            // cycle, whatever bean name it uses.
            val clazz = SharedPreferences::class
            Koin.logger.log("Resolving $clazz")

            if (koinContext.resolutionStack.contains(clazz)) {
                Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
                throw DependencyResolutionException("Cyclic dependency for $clazz")
            }
            koinContext.resolutionStack.add(clazz)
            // The preferences bean is looked up by its name
            val definition = koinContext.beanRegistry.searchByName("auth_prefs")
            val instance = koinContext.instanceFactory.retrieveInstance<Any>(definition)
            Koin.logger.log("Got instance  $instance")

            // If the pop returns anything other than SharedPreferences, the stack is cleared and
            // an exception is thrown instead of building the gateway.
            val head = koinContext.resolutionStack.pop()
            if (head != clazz) {
                koinContext.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was $head but must be $clazz")
            }
            // Throws ClassCastException if the bean registered as auth_prefs is not a
            // SharedPreferences.
            instance as SharedPreferences
        }

        return UserGateway(userApi, preferences)
    }
}
