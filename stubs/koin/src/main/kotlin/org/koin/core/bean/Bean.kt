// Stand-in for Koin 0.x (org.koin.core.bean): only the members this app calls.
package org.koin.core.bean

import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.error.DependencyResolutionException

/** How to make one bean: [isSingleton] keeps the first instance, otherwise each lookup makes a new one. */
class BeanDefinition<out T>(
    val name: String = "",
    val clazz: KClass<*>,
    val isSingleton: Boolean = true,
    val definition: () -> T
) {
    /** Names of the declaring context and of the contexts around it (set when loaded). */
    internal var contextNames: List<String> = emptyList()

    override fun toString() = "Bean[name='$name', class=$clazz, singleton=$isSingleton]"
}

class BeanRegistry {
    private val definitions = ArrayList<BeanDefinition<*>>()

    /** A later definition of the same class and name replaces the earlier one. */
    internal fun declare(definition: BeanDefinition<*>, contextNames: List<String>) {
        definition.contextNames = contextNames
        if (definitions.removeAll { it.clazz == definition.clazz && it.name == definition.name }) {
            Koin.logger.log("Override $definition")
        }
        definitions += definition
    }

    /** By class; when no definition has exactly that class, by a definition whose class is a subtype. */
    fun searchAll(clazz: KClass<*>): BeanDefinition<*> = single(
        definitions.filter { it.clazz == clazz }.ifEmpty { definitions.filter { clazz.java.isAssignableFrom(it.clazz.java) } },
        "class $clazz"
    )

    fun searchByName(name: String): BeanDefinition<*> = single(definitions.filter { it.name == name }, "name '$name'")

    private fun single(found: List<BeanDefinition<*>>, what: String) = when (found.size) {
        0 -> throw DependencyResolutionException("No definition found for $what")
        1 -> found[0]
        else -> throw DependencyResolutionException("Multiple definitions found for $what: $found")
    }
}
