/*
 * Builds a new LocalMaterialsPm on each invoke. It takes the materials source from the Koin
 * property map and resolves the recent-materials and saved-materials interactors from the bean
 * registry. The property is read first, then the interactors in argument order. Each lookup pushes
 * its class onto the context's shared resolution stack while the instance is created, then pops it
 * and checks that the pop matches.
 */
package ru.welsavia.sbervs.ui

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import org.koin.error.MissingPropertyException
import ru.welsavia.sbervs.domain.downloads.GetSavedMaterialsInteractor
import ru.welsavia.sbervs.domain.material.GetRecentMaterialsInteractor
import ru.welsavia.sbervs.ui.localmaterials.LocalMaterialsPm
import ru.welsavia.sbervs.ui.localmaterials.LocalMaterialsSource

internal class LocalMaterialsPmProvider(private val context: Context) : Function0<LocalMaterialsPm> {
    override fun invoke(): LocalMaterialsPm = LocalMaterialsPm(
        source = getPropertyValue<LocalMaterialsSource>("local_materials_source"),
        getRecentMaterialsInteractor = getInteractor<GetRecentMaterialsInteractor>(),
        getSavedMaterialsInteractor = getInteractor<GetSavedMaterialsInteractor>()
    )

    /**
     * Looks the key up before casting so a missing property and a wrongly typed one give different
     * MissingPropertyException messages. The as? cast yields null for a wrong type, which leads to
     * the second throw.
     */
    private inline fun <reified T : Any> getPropertyValue(key: String): T {
        val propertyResolver = context.koinContext.propertyResolver
        if (!propertyResolver.properties.keys.contains(key)) {
            throw MissingPropertyException("can't find property with key '$key'")
        }
        return propertyResolver.properties[key] as? T
            ?: throw MissingPropertyException("Can't cast property with key '$key' to ${T::class}")
    }

    private inline fun <reified T : Any> getInteractor(): T {
        val koinContext = context.koinContext
        val clazz = T::class
        Koin.logger.log("Resolving $clazz")
        // A class already on the resolution stack means a dependency cycle
        if (koinContext.resolutionStack.contains(clazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $clazz")
        }
        // Pushing before retrieval lets nested lookups during creation detect a cycle back to this
        // class.
        koinContext.resolutionStack.add(clazz)
        val definition = koinContext.beanRegistry.searchAll(clazz)
        val instance: Any = koinContext.instanceFactory.retrieveInstance(definition)
        Koin.logger.log("Got instance  $instance")
        val head = koinContext.resolutionStack.pop()
        // A mismatched head means the stack was left unbalanced. It is cleared before throwing so
        // the next resolution starts empty.
        if (head != clazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $head but must be $clazz")
        }
        // The reified type makes this a runtime-checked cast.
        return instance as T
    }
}
