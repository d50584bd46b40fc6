// Stand-in for Koin 0.x (org.koin.core.instance.InstanceFactory): only the members this app calls.
package org.koin.core.instance

import org.koin.core.bean.BeanDefinition
import org.koin.error.DependencyResolutionException

class InstanceFactory {
    private val instances = HashMap<BeanDefinition<*>, Any?>()
    private val creating = HashSet<BeanDefinition<*>>()

    /** The kept instance of a singleton definition, else a new one; a definition needing itself is a cycle. */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> retrieveInstance(def: BeanDefinition<*>): T {
        if (def.isSingleton && instances.containsKey(def)) return instances[def] as T
        if (!creating.add(def)) throw DependencyResolutionException("Cyclic dependency for $def")
        try {
            val instance = def.definition()
            if (def.isSingleton) instances[def] = instance
            return instance as T
        } finally {
            creating.remove(def)
        }
    }

    @JvmName("retrieveAnyInstance")
    fun retrieveInstance(def: BeanDefinition<*>): Any = retrieveInstance<Any>(def)

    @Synchronized
    internal fun release(which: (BeanDefinition<*>) -> Boolean) {
        instances.keys.removeAll(which)
    }
}
