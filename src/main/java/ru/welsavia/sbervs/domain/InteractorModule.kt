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
internal fun context1_1(context: Context) = { GetMaterialWithProgressInteractor(context.get(), context.get(), context.get()) }

//auth
internal fun context1_10(context: Context) = { LogoutInteractor(context.get(), context.get(), context.get(), context.get()) }

//downloads
internal fun context1_11(context: Context) = { GetBookSourceUrlInteractor(context.get(), context.get(), context.get()) }

internal fun context1_2(context: Context) = GetAudioWithProgressInteractorProvider(context)
internal fun context1_3(context: Context) = SaveAudioProgressInteractorDefinition(context)
internal fun context1_4(context: Context) = GetFilterProjectsInteractorDefinition(context)
internal fun context1_5(context: Context) = ConfirmFilterInteractorDefinition(context)
internal fun context1_6(context: Context) = GetFilterCategoriesInteractorDefinition(context)
internal fun context1_12(context: Context) = GetRecentMaterialsInteractorProvider(context)
internal fun context1_13(context: Context) = GetSavedMaterialsInteractorProvider(context)
internal fun context1_14(context: Context) = GetVideoSourceUrlInteractorProvider(context)
internal fun context1_15(context: Context) = GetAudioBookSourceUrlsInteractorProvider(context)
internal fun context1_16(context: Context) = SaveAudioSpeedInteractorProvider(context)
internal fun context1_17(context: Context) = SaveVideoSpeedInteractorProvider(context)
internal fun context1_18(context: Context) = GetAudioSpeedInteractorProvider(context)
internal fun context1_19(context: Context) = GetVideoSpeedInteractorProvider(context)
internal fun context1_20(context: Context) = GetMaterialWithRefreshingInteractorProvider(context)
internal fun context1_21(context: Context) = ProgramStreamsInteractorProvider(context)
internal fun context1_22(context: Context) = AddProgramUrlInteractorProvider(context)
internal fun context1_23(context: Context) = IsFeedbackRequiredInteractorProvider(context)
internal fun context1_24(context: Context) = GetSelectionMaterialsInteractorProvider(context)
internal fun context1_25(context: Context) = AddRecentMaterialInteractorProvider(context)
internal fun context1_26(context: Context) = GetUserDataInteractorProvider(context)
