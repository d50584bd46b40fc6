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
    /**
     * Reads the property and resolves all four dependencies anew on every call, so each call sees
     * the current "tags_type" value.
     */
    override fun invoke(): FilterTagsPm {
        val tagType: TagsType?
        val koinContext = context.koinContext
        // Checking the key first separates a missing property from one that is present but not a
        // TagsType, and each case gets its own message.
        if (koinContext.propertyResolver.properties.containsKey("tags_type")) {
            tagType = koinContext.propertyResolver.properties["tags_type"] as? TagsType
        } else {
            throw MissingPropertyException("can't find property with key 'tags_type'")
        }
        // A value of another type, or a null stored under the key, ends up here because the safe
        // cast yields null.
        if (tagType == null) throw MissingPropertyException("Can't cast property with key 'tags_type' to " + TagsType::class)
        val filtersGateway: FiltersGateway
        val koinContext1 = context.koinContext
        val clazz = FiltersGateway::class
        Koin.logger.log("Resolving " + clazz)
        // The class is pushed before its instance is retrieved. A definition that needs
        // FiltersGateway again while it is being built then finds it on the stack and fails as a
        // cycle instead of recursing.
        if (!koinContext1.resolutionStack.contains(clazz)) {
            koinContext1.resolutionStack.add(clazz)
            val beanDefinition = koinContext1.beanRegistry.searchAll(FiltersGateway::class)
            val result = koinContext1.instanceFactory.retrieveInstance<FiltersGateway>(beanDefinition)
            Koin.logger.log("Got instance  " + result)
            val startedClazz = koinContext1.resolutionStack.pop()
            // Nested resolutions pop their own entries, so the head must be this class again. A
            // mismatch empties the stack before throwing, so later resolutions don't start from
            // it.
            if (startedClazz != clazz) {
                koinContext1.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz + " but must be " + clazz)
            }
            filtersGateway = result
        } else {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext1.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + clazz)
        }
        // The same push, retrieve and pop steps repeat for each dependency, one after another, so
        // the stack is back to its earlier state between them.
        val getFilterCategoriesInteractor: GetFilterCategoriesInteractor
        val koinContext2 = context.koinContext
        val clazz1 = GetFilterCategoriesInteractor::class
        Koin.logger.log("Resolving " + clazz1)
        if (!koinContext2.resolutionStack.contains(clazz1)) {
            koinContext2.resolutionStack.add(clazz1)
            val beanDefinition1 = koinContext2.beanRegistry.searchAll(GetFilterCategoriesInteractor::class)
            val result1 =
                koinContext2.instanceFactory.retrieveInstance<GetFilterCategoriesInteractor>(beanDefinition1)
            Koin.logger.log("Got instance  " + result1)
            val startedClazz1 = koinContext2.resolutionStack.pop()
            if (startedClazz1 != clazz1) {
                koinContext2.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz1 + " but must be " + clazz1)
            }
            getFilterCategoriesInteractor = result1
        } else {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext2.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + clazz1)
        }
        val getFilterProjectsInteractor: GetFilterProjectsInteractor
        val koinContext3 = context.koinContext
        val clazz2 = GetFilterProjectsInteractor::class
        Koin.logger.log("Resolving " + clazz2)
        if (!koinContext3.resolutionStack.contains(clazz2)) {
            koinContext3.resolutionStack.add(clazz2)
            val beanDefinition2 = koinContext3.beanRegistry.searchAll(GetFilterProjectsInteractor::class)
            val result2 =
                koinContext3.instanceFactory.retrieveInstance<GetFilterProjectsInteractor>(beanDefinition2)
            Koin.logger.log("Got instance  " + result2)
            val startedClazz2 = koinContext3.resolutionStack.pop()
            if (startedClazz2 != clazz2) {
                koinContext3.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz2 + " but must be " + clazz2)
            }
            getFilterProjectsInteractor = result2
        } else {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext3.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + clazz2)
        }
        val reloadHelper: ReloadHelper
        val koinContext4 = context.koinContext
        val clazz3 = ReloadHelper::class
        Koin.logger.log("Resolving " + clazz3)
        if (!koinContext4.resolutionStack.contains(clazz3)) {
            koinContext4.resolutionStack.add(clazz3)
            val beanDefinition3 = koinContext4.beanRegistry.searchAll(ReloadHelper::class)
            val result3 =
                koinContext4.instanceFactory.retrieveInstance<ReloadHelper>(beanDefinition3)
            Koin.logger.log("Got instance  " + result3)
            val startedClazz3 = koinContext4.resolutionStack.pop()
            if (startedClazz3 != clazz3) {
                koinContext4.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz3 + " but must be " + clazz3)
            }
            reloadHelper = result3
        } else {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext4.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + clazz3)
        }
        // Arguments are positional and must follow the FilterTagsPm parameter order.
        return FilterTagsPm(tagType, filtersGateway, getFilterCategoriesInteractor, getFilterProjectsInteractor, reloadHelper)
    }
}
