package ru.welsavia.sbervs.domain

import org.koin.android.module.AndroidModule
import org.koin.dsl.context.Context
import ru.welsavia.sbervs.domain.auth.LogoutInteractor
import ru.welsavia.sbervs.domain.downloads.GetBookSourceUrlInteractor
import ru.welsavia.sbervs.domain.progress.GetMaterialWithProgressInteractor

class InteractorModule : AndroidModule() {
    /**
     * Each bean is a single shared instance, and every get() must resolve its argument type from a
     * loaded module.
     */
    override fun context(): Context = applicationContext {
        //materials
        bean { GetMaterialWithProgressInteractor(get(), get(), get()) }

        //auth
        bean { LogoutInteractor(get(), get(), get(), get()) }

        //downloads
        bean { GetBookSourceUrlInteractor(get(), get(), get()) }
    }
}
