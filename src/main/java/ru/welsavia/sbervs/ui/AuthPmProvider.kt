/*
 * Builds an AuthPm on each invoke by reading a logout flag from the Koin property map and
 * resolving five collaborators from the Koin context held in applicationContext. Both helpers work
 * on the same koinContext. The property helper only reads its property map. The resolve helper
 * pushes the requested class onto the shared resolution stack, asks the bean registry and instance
 * factory for an instance, and then pops the class again. Because each resolve pops what it
 * pushed, the five calls run one after another at the same stack depth.
 */
package ru.welsavia.sbervs.ui

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import org.koin.error.MissingPropertyException
import ru.welsavia.sbervs.domain.auth.LogoutInteractor
import ru.welsavia.sbervs.gateway.AudioGateway
import ru.welsavia.sbervs.network.AuthHelper
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.system.ResourceHelper
import ru.welsavia.sbervs.ui.auth.AuthPm

internal class AuthPmProvider(private val applicationContext: Context) : Function0<AuthPm> {

    override fun invoke(): AuthPm {
        // The flag is read before any resolve, so a missing or non-Boolean flag throws
        // MissingPropertyException without touching the resolution stack.
        val isLogout = property<Boolean>("auth_screen_is_logout")

        val storage = resolve(AuthStateStorage::class)
        val authHelper = resolve(AuthHelper::class)
        val resourceHelper = resolve(ResourceHelper::class)
        val audioGateway = resolve(AudioGateway::class)
        val logoutInteractor = resolve(LogoutInteractor::class)

        return AuthPm(
            isLogout,
            storage,
            authHelper,
            resourceHelper,
            audioGateway,
            logoutInteractor
        )
    }

    private inline fun <reified T : Any> property(key: String): T {
        val properties = applicationContext.koinContext.propertyResolver.properties
        if (!properties.keys.contains(key)) {
            throw MissingPropertyException("can't find property with key '$key'")
        }
        // A present key whose value is null or of another type fails the as? cast and throws. For
        // example, the string "true" requested as Boolean is rejected.
        return properties[key] as? T
            ?: throw MissingPropertyException("Can't cast property with key '$key' to ${T::class}")
    }

    // Resolves a bean by class, guarding against cyclic dependencies via the resolution stack
    private fun <T : Any> resolve(clazz: KClass<T>): T {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving $clazz")
        if (koinContext.resolutionStack.contains(clazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $clazz")
        }
        koinContext.resolutionStack.add(clazz)
        val definition = koinContext.beanRegistry.searchAll(clazz)
        val instance = koinContext.instanceFactory.retrieveInstance<T>(definition)
        Koin.logger.log("Got instance  $instance")
        val head = koinContext.resolutionStack.pop()
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        return instance
    }
}
