/*
 * Adds two bean definitions to a Koin context, each wrapping a factory that receives the same
 * context so it can resolve its dependencies later, when invoked.
 */
package ru.welsavia.sbervs.domain

import kotlin.jvm.internal.Lambda
import org.koin.core.bean.BeanDefinition
import org.koin.dsl.context.Context
import ru.welsavia.sbervs.domain.progress.GetVideoWithProgressInteractor
import ru.welsavia.sbervs.domain.progress.SaveVideoProgressInteractor

/**
 * Registers the video progress interactors as singletons in the given context.
 */
internal object ProgressInteractorsDefinition : Function1<Context, Unit>,Lambda<Unit>(1) {

    override fun invoke(context: Context) {
        // Only the definitions are added here; no interactor is constructed until Koin calls the
        // wrapped factory.
        context.definitions.add(BeanDefinition("", SaveVideoProgressInteractor::class, true, definition = SaveVideoProgressInteractorProvider(context)))
        context.definitions.add(BeanDefinition("", GetVideoWithProgressInteractor::class, true, definition = GetVideoWithProgressInteractorDefinition(context)))
    }
}
