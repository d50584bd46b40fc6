/*
 * Builds a GetVideoWithProgressInteractor whose only dependency is another interactor,
 * GetMaterialWithProgressInteractor, resolved from the Koin context rather than a gateway. The
 * lookup uses the same push, fetch, pop and verify sequence on the shared resolution stack, so
 * cycles through the material interactor surface as DependencyResolutionException.
 * ProgressInteractorsDefinition registers this class as the factory for
 * GetVideoWithProgressInteractor.
 */
package ru.welsavia.sbervs.domain

import kotlin.jvm.internal.Lambda
import kotlin.reflect.KClass
import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import ru.welsavia.sbervs.domain.progress.GetMaterialWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.GetVideoWithProgressInteractor

/**
 * Bean definition that builds [GetVideoWithProgressInteractor] from the Koin context.
 */
internal class GetVideoWithProgressInteractorDefinition(private val applicationContext: Context) : Function0<GetVideoWithProgressInteractor>,Lambda<GetVideoWithProgressInteractor>(0) {

    override fun invoke() : GetVideoWithProgressInteractor{
        val koinContext = applicationContext.koinContext
        val materialClazz: KClass<*> = GetMaterialWithProgressInteractor::class
        Koin.logger.log("Resolving $materialClazz")
        // The class being resolved must not already be on the stack, otherwise it is a cycle
        if (koinContext.resolutionStack.contains(materialClazz)) {
            Koin.logger.log("Cyclic dependency error stack : ${koinContext.resolutionStack}")
            throw DependencyResolutionException("Cyclic dependency for $materialClazz")
        }
        // Pushing first means that if building the material interactor leads back to
        // GetMaterialWithProgressInteractor, the nested contains check throws.
        koinContext.resolutionStack.add(materialClazz)
        val materialDefinition = koinContext.beanRegistry.searchAll(materialClazz)
        val materialInstance = koinContext.instanceFactory.retrieveInstance<Any?>(materialDefinition)
        Koin.logger.log("Got instance  $materialInstance")
        // The popped head must be the class pushed above; otherwise the stack is cleared and
        // IllegalStateException is thrown.
        val materialHead = koinContext.resolutionStack.pop()
        if (materialHead != materialClazz) {
            koinContext.resolutionStack.clear()
            throw IllegalStateException("Calling HEAD was $materialHead but must be $materialClazz")
        }
        val getMaterialWithProgressInteractor = materialInstance as GetMaterialWithProgressInteractor

        return  GetVideoWithProgressInteractor(
            getMaterialWithProgressInteractor
        )
    }
}
