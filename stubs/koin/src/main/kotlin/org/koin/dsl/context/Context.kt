// Stand-in for Koin 0.x (org.koin.dsl.context.Context): only the members this app calls.
package org.koin.dsl.context

import org.koin.KoinContext
import org.koin.core.bean.BeanDefinition
import org.koin.error.MissingPropertyException

/**
 * A named group of definitions; sub-contexts let [KoinContext.release] drop their instances together.
 * No property named "context" here: module lambdas read AndroidModule.context.
 */
class Context(val name: String, val koinContext: KoinContext) {
    val definitions = ArrayList<BeanDefinition<*>>()
    internal val subContexts = ArrayList<Context>()

    fun context(name: String, init: Context.() -> Unit): Context =
        Context(name, koinContext).apply(init).also { subContexts += it }

    inline fun <reified T : Any> provide(name: String = "", isSingleton: Boolean = true, noinline definition: () -> T) {
        definitions += BeanDefinition(name, T::class, isSingleton, definition)
    }

    inline fun <reified T : Any> bean(name: String = "", noinline definition: () -> T) = provide(name, true, definition)

    inline fun <reified T : Any> factory(name: String = "", noinline definition: () -> T) = provide(name, false, definition)

    inline fun <reified T : Any> get(name: String = ""): T = koinContext.get(name)

    inline fun <reified T : Any> getProperty(key: String): T =
        koinContext.propertyResolver.properties[key] as? T ?: throw MissingPropertyException("No property '$key' of ${T::class}")
}
