/*
 * Builds a BrowserPm from two String properties, a URL and a title, plus a ReloadHelper resolved
 * from the Koin context in applicationContext. The property helper reads the koinContext property
 * map and rejects missing keys or values of another type. The resolve helper keeps the class on
 * the shared resolution stack while the instance factory builds it.
 */
package ru.welsavia.sbervs.ui

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import org.koin.error.MissingPropertyException
import ru.welsavia.sbervs.network.ReloadHelper
import ru.welsavia.sbervs.ui.browser.BrowserPm

internal class BrowserPmProvider(private val applicationContext: Context) : Function0<BrowserPm> {

    override fun invoke(): BrowserPm {

        // Both properties are read before the resolve call, so a missing title stops the call
        // before a ReloadHelper is created.
        val url = property<String>("browser_screen_url")
        val title = property<String>("browser_screen_title")

        return BrowserPm(url, title, resolve(ReloadHelper::class))
    }

    private inline fun <reified T : Any> property(key: String): T {
        val properties = applicationContext.koinContext.propertyResolver.properties
        if (!properties.keys.contains(key)) {
            throw MissingPropertyException("can't find property with key '$key'")
        }
        return properties[key] as? T
            ?: throw MissingPropertyException("Can't cast property with key '$key' to ${T::class}")
    }

    // Resolves a bean by class, guarding against cyclic dependencies via the resolution stack
    private fun <T : Any> resolve(clazz: KClass<T>): T {
        val koinContext = applicationContext.koinContext
        Koin.logger.log("Resolving $clazz")
        // A class already on the stack is being resolved further down the current chain, so
        // resolving it again would loop. For example, A needing B needing A finds A here.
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
