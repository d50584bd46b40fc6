/*
 * Supplies a new FilterTagsPm each time it is invoked, acting as a factory function bound to a
 * Koin Context. It first reads the tags type from the Koin property map, then resolves four
 * dependencies in a fixed order. Each dependency goes through the same steps: log, check the
 * context's shared resolution stack for a cycle, push the type, look up its bean definition,
 * retrieve the instance, then pop and verify the head. Because that stack belongs to the whole
 * Koin context, every push must be matched by a pop before the next dependency starts.
 */
package ru.welsavia.sbervs.ui

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import org.koin.error.MissingPropertyException
import ru.welsavia.sbervs.domain.filter.GetFilterCategoriesInteractor
import ru.welsavia.sbervs.domain.filter.GetFilterProjectsInteractor
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.network.ReloadHelper
import ru.welsavia.sbervs.ui.filtertags.FilterTagsPm
import ru.welsavia.sbervs.ui.filtertags.TagsType

// Builds FilterTagsPm from the "tags_type" property and the dependencies resolved from Koin.
internal class FilterTagsPmProvider(private val context: Context) : () -> FilterTagsPm {
    override fun invoke(): FilterTagsPm {
        val tagType: TagsType?
        val koinContext = context.koinContext
        // The key is checked first so that an absent key and a value of the wrong type raise
        // different MissingPropertyException messages; with `as?`, a present key whose value is
        // not a TagsType, or is null, yields null instead of a ClassCastException.
        if (koinContext.propertyResolver.properties.containsKey("tags_type")) {
            tagType = koinContext.propertyResolver.properties["tags_type"] as? TagsType
        } else {
            throw MissingPropertyException("can't find property with key 'tags_type'")
        }
        // After this check tagType is smart-cast to non-null, which is what the FilterTagsPm
        // constructor receives.
        if (tagType == null) throw MissingPropertyException("Can't cast property with key 'tags_type' to " + TagsType::class)
        val filtersGateway: FiltersGateway
        val koinContext1 = context.koinContext
        val clazz = FiltersGateway::class
        Koin.logger.log("Resolving " + clazz)
        // Finding FiltersGateway already on the stack means a resolution still in progress has
        // asked for it again, so building it would recurse; the else branch reports a cycle
        // instead.
        if (!koinContext1.resolutionStack.contains(clazz)) {
            // Pushed before retrieveInstance, so any lookup made while the gateway is being built
            // sees it on the stack.
            koinContext1.resolutionStack.add(clazz)
            val beanDefinition = koinContext1.beanRegistry.searchAll(FiltersGateway::class)
            val result = koinContext1.instanceFactory.retrieveInstance<FiltersGateway>(beanDefinition)
            Koin.logger.log("Got instance  " + result)
            val startedClazz = koinContext1.resolutionStack.pop()
            // The popped entry must be the type pushed above; a mismatch means a nested resolution
            // left the stack unbalanced, and the stack is cleared so stale entries do not make
            // later lookups look cyclic.
            if (startedClazz != clazz) {
                koinContext1.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz + " but must be " + clazz)
            }
            filtersGateway = result
        } else {
            // Nothing was pushed for this type on this path, so the stack is only logged and left
            // as it is.
            Koin.logger.log("Cyclic dependency error stack : " + koinContext1.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + clazz)
        }
        // The next three blocks repeat the same push, retrieve, pop and verify steps for their own
        // types; a failure in any earlier block throws before the later ones run.
        val getFilterCategoriesInteractor: GetFilterCategoriesInteractor
        val koinContext2 = context.koinContext
        val filterCategoriesClazz = GetFilterCategoriesInteractor::class
        Koin.logger.log("Resolving " + filterCategoriesClazz)
        if (!koinContext2.resolutionStack.contains(filterCategoriesClazz)) {
            koinContext2.resolutionStack.add(filterCategoriesClazz)
            val beanDefinition = koinContext2.beanRegistry.searchAll(GetFilterCategoriesInteractor::class)
            val result =
                koinContext2.instanceFactory.retrieveInstance<GetFilterCategoriesInteractor>(beanDefinition)
            Koin.logger.log("Got instance  " + result)
            val startedClazz = koinContext2.resolutionStack.pop()
            if (startedClazz != filterCategoriesClazz) {
                koinContext2.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz + " but must be " + filterCategoriesClazz)
            }
            getFilterCategoriesInteractor = result
        } else {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext2.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + filterCategoriesClazz)
        }
        val getFilterProjectsInteractor: GetFilterProjectsInteractor
        val koinContext3 = context.koinContext
        val filterProjectsClazz = GetFilterProjectsInteractor::class
        Koin.logger.log("Resolving " + filterProjectsClazz)
        if (!koinContext3.resolutionStack.contains(filterProjectsClazz)) {
            koinContext3.resolutionStack.add(filterProjectsClazz)
            val beanDefinition = koinContext3.beanRegistry.searchAll(GetFilterProjectsInteractor::class)
            val result =
                koinContext3.instanceFactory.retrieveInstance<GetFilterProjectsInteractor>(beanDefinition)
            Koin.logger.log("Got instance  " + result)
            val startedClazz = koinContext3.resolutionStack.pop()
            if (startedClazz != filterProjectsClazz) {
                koinContext3.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz + " but must be " + filterProjectsClazz)
            }
            getFilterProjectsInteractor = result
        } else {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext3.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + filterProjectsClazz)
        }
        // ReloadHelper is resolved last, so it is reached only when the property and the three
        // earlier dependencies all succeeded.
        val reloadHelper: ReloadHelper
        val koinContext4 = context.koinContext
        val reloadHelperClazz = ReloadHelper::class
        Koin.logger.log("Resolving " + reloadHelperClazz)
        if (!koinContext4.resolutionStack.contains(reloadHelperClazz)) {
            koinContext4.resolutionStack.add(reloadHelperClazz)
            val beanDefinition = koinContext4.beanRegistry.searchAll(ReloadHelper::class)
            val result =
                koinContext4.instanceFactory.retrieveInstance<ReloadHelper>(beanDefinition)
            Koin.logger.log("Got instance  " + result)
            val startedClazz = koinContext4.resolutionStack.pop()
            if (startedClazz != reloadHelperClazz) {
                koinContext4.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz + " but must be " + reloadHelperClazz)
            }
            reloadHelper = result
        } else {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext4.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + reloadHelperClazz)
        }
        // Arguments are positional, so their order must match the FilterTagsPm constructor
        // parameters.
        return FilterTagsPm(tagType, filtersGateway, getFilterCategoriesInteractor, getFilterProjectsInteractor, reloadHelper)
    }
}
