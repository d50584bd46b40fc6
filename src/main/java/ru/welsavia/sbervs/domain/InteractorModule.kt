package ru.welsavia.sbervs.domain

import org.koin.android.module.AndroidModule
import org.koin.dsl.context.Context
import ru.welsavia.sbervs.domain.auth.LogoutInteractor
import ru.welsavia.sbervs.domain.downloads.GetBookSourceUrlInteractor
import ru.welsavia.sbervs.domain.progress.GetMaterialWithProgressInteractor

class InteractorModule : AndroidModule() {
    /**
     * Every interactor is defined once, in InteractorModuleContext; every get() must resolve its
     * argument type from a loaded module.
     */
    override fun context(): Context = applicationContext(InteractorModuleContext)
}

//materials
internal fun getMaterialWithProgressInteractorDefinition(context: Context) = { GetMaterialWithProgressInteractor(context.get(), context.get(), context.get()) }

//auth
internal fun logoutInteractorDefinition(context: Context) = { LogoutInteractor(context.get(), context.get(), context.get(), context.get()) }

//downloads
internal fun getBookSourceUrlInteractorDefinition(context: Context) = { GetBookSourceUrlInteractor(context.get(), context.get(), context.get()) }

