/*
 * Builds a GetFilterProjectsInteractor by resolving FiltersGateway and then ProjectsGateway from
 * the Koin context held by the definition, and passes them to the constructor in that order. Both
 * lookups share one pattern on the resolution stack: reject a class already present, push it,
 * fetch the instance, pop and verify the head, then cast. A failure in either lookup stops
 * construction, so no interactor is built with only one gateway.
 */
package ru.welsavia.sbervs.domain

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.filter.GetFilterProjectsInteractor
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.gateway.ProjectsGateway

/**
 * Bean definition that builds [GetFilterProjectsInteractor] from the Koin context.
 */
internal class GetFilterProjectsInteractorDefinition(private val applicationContext: Context) : Function0<GetFilterProjectsInteractor>,Lambda<GetFilterProjectsInteractor>(0) {

    override fun invoke() : GetFilterProjectsInteractor{
        val koinContext = applicationContext.koinContext

        val filtersClazz: KClass<*> = FiltersGateway::class
        Koin.logger.log("Resolving $filtersClazz")
        // The class being resolved must not already be on the stack, otherwise it is a cycle
        if (koinContext.resolutionStack.contains(filtersClazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $filtersClazz")
        }
        // Pushing here lets nested lookups made while creating FiltersGateway detect a path back
        // to it through the contains check.
        koinContext.resolutionStack.add(filtersClazz)
        val filtersDefinition = koinContext.beanRegistry.searchAll(filtersClazz)
        val filtersInstance = koinContext.instanceFactory.retrieveInstance<Any?>(filtersDefinition)
        Koin.logger.log("Got instance  $filtersInstance")
        // The head must be the class just pushed; if a nested resolution left extra entries, the
        // stack is cleared and IllegalStateException is thrown.
        val filtersHead = koinContext.resolutionStack.pop()
        if (filtersHead != filtersClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $filtersHead but must be $filtersClazz")
        }
        val filtersGateway = filtersInstance as FiltersGateway

        val projectsClazz: KClass<*> = ProjectsGateway::class
        Koin.logger.log("Resolving $projectsClazz")
        // FiltersGateway is no longer on the stack at this point, so only a nested path back to
        // ProjectsGateway, or an entry pushed before invoke began, triggers this error.
        if (koinContext.resolutionStack.contains(projectsClazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $projectsClazz")
        }
        koinContext.resolutionStack.add(projectsClazz)
        val projectsDefinition = koinContext.beanRegistry.searchAll(projectsClazz)
        val projectsInstance = koinContext.instanceFactory.retrieveInstance<Any?>(projectsDefinition)
        Koin.logger.log("Got instance  $projectsInstance")
        val projectsHead = koinContext.resolutionStack.pop()
        if (projectsHead != projectsClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $projectsHead but must be $projectsClazz")
        }
        // The cast fails on null or on an instance of another type, because ProjectsGateway is a
        // non-null type.
        val projectsGateway = projectsInstance as ProjectsGateway

        return  GetFilterProjectsInteractor(
            filtersGateway,
            projectsGateway
        )
    }
}
