// Stand-in for Koin 0.x (org.koin.Koin, org.koin.KoinContext): only the members this app calls.
package org.koin

import android.util.Log
import java.util.Stack
import kotlin.reflect.KClass
import org.koin.core.bean.BeanRegistry
import org.koin.core.instance.InstanceFactory
import org.koin.core.property.PropertyRegistry
import org.koin.log.Logger

class Koin {
    companion object {
        var logger: Logger = Logger { Log.d("KOIN", it) }
    }
}

/**
 * The running container: definitions, properties and created instances. [resolutionStack] holds the
 * classes being resolved by class; the instance factory itself catches real cycles per definition, so
 * two lookups of one class under different names are no cycle.
 */
class KoinContext(
    val beanRegistry: BeanRegistry,
    val propertyResolver: PropertyRegistry,
    val instanceFactory: InstanceFactory
) {
    val resolutionStack = Stack<KClass<*>>()

    inline fun <reified T : Any> get(name: String = ""): T = resolveInstance(T::class, name)

    @PublishedApi
    internal fun <T> resolveInstance(clazz: KClass<*>, name: String): T {
        Koin.logger.log("Resolving $clazz" + if (name.isEmpty()) "" else " named '$name'")
        val depth = resolutionStack.size
        val definition = if (name.isEmpty()) {
            resolutionStack.add(clazz)
            beanRegistry.searchAll(clazz)
        } else beanRegistry.searchByName(name)
        try {
            return instanceFactory.retrieveInstance<T>(definition).also { Koin.logger.log("Got instance  $it") }
        } finally {
            resolutionStack.setSize(depth)
        }
    }

    fun setProperty(key: String, value: Any) {
        propertyResolver.properties[key] = value
    }

    /** Drops the instances of every definition declared in the context [name] or in its sub-contexts. */
    fun release(name: String) {
        Koin.logger.log("Release context '$name'")
        instanceFactory.release { name in it.contextNames }
    }
}
