package ru.welsavia.sbervs.ui

import org.koin.dsl.context.Context
import org.koin.dsl.module.Module

import ru.welsavia.sbervs.domain.downloads.GetBookSourceUrlInteractor
import ru.welsavia.sbervs.domain.material.GetMaterialWithRefreshingInteractor
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.gateway.MaterialsGateway
import ru.welsavia.sbervs.gateway.StatementsGateway
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.ui.article.ArticlePm
import ru.welsavia.sbervs.ui.audio.remote.PlayerRemoteViews
import ru.welsavia.sbervs.ui.audio.screen.AudioPlayerPm
import ru.welsavia.sbervs.ui.auth.AuthPm
import ru.welsavia.sbervs.ui.blank.BlankPm
import ru.welsavia.sbervs.ui.book.BookPm
import ru.welsavia.sbervs.ui.browser.BrowserPm
import ru.welsavia.sbervs.ui.feedback.FeedbackPm
import ru.welsavia.sbervs.ui.filter.FilterPm
import ru.welsavia.sbervs.ui.filtertags.FilterTagsPm
import ru.welsavia.sbervs.ui.home.HomePm
import ru.welsavia.sbervs.ui.knowledge.KnowledgeCenterPm
import ru.welsavia.sbervs.ui.learning.LearningCenterPm
import ru.welsavia.sbervs.ui.learning.programs.ProgramsPm
import ru.welsavia.sbervs.ui.localmaterials.LocalMaterialsPm
import ru.welsavia.sbervs.ui.main.MainPm
import ru.welsavia.sbervs.ui.main.PrimaryPm
import ru.welsavia.sbervs.ui.map.MapPm
import ru.welsavia.sbervs.ui.pdfviewer.PdfViewerPm
import ru.welsavia.sbervs.ui.profile.ProfilePm
import ru.welsavia.sbervs.ui.program.ProgramPm
import ru.welsavia.sbervs.ui.selection.SelectionPm
import ru.welsavia.sbervs.ui.video.VideoPm

//CHECKSTYLE:OFF
class UiModule : Module() {

    /**
     * Every entry is a factory, so each get returns a fresh presentation model and none is shared
     * between screens or kept between visits.
     */
    override fun context(): Context = applicationContext {

        // Base Pms:
        factory<MainPm> { create(context = this@applicationContext, provider = ::createMainPm) }
        // PrimaryPm, LearningCenterPm and BlankPm are built directly because they take no
        // dependencies. The other Pms go through create with their matching create function.
        factory { PrimaryPm() }
        factory<HomePm> { create(this@applicationContext, ::createHomePm) }
        factory<KnowledgeCenterPm> { create(this@applicationContext, ::createKnowledgeCenterPm) }
        factory { LearningCenterPm() }

        // Pms:
        factory<FilterPm> { create(this@applicationContext, ::createFilterPm) }
        factory<FilterTagsPm> { create(this@applicationContext, ::createFilterTagsPm) }
        factory<ProgramPm> { create(this@applicationContext, ::createProgramPm) }
        // Material id is read from the "book_screen_material_id" Koin property each time a BookPm
        // is resolved, so that property must be set just before the book screen asks for its Pm.
        // Every later request sees the latest value set.
        factory {
            BookPm.newInstance(
                getProperty<Int>("book_screen_material_id"),
                get<OutIntentsHelper>(),
                get<MaterialsGateway>(),
                get<GetBookSourceUrlInteractor>(),
                get<StatementsGateway>(),
                get<DownloadsGateway>(),
                get<ExceptionLoggerGateway>(),
                get<GetMaterialWithRefreshingInteractor>()
            )
        }
        factory<VideoPm> { create(this@applicationContext, ::createVideoPm) }
        factory<AudioPlayerPm> { create(this@applicationContext, ::createAudioPlayerPm) }
        factory<MapPm> { create(this@applicationContext, ::createMapPm) }
        factory<AuthPm> { create(this@applicationContext, ::createAuthPm) }
        factory<BrowserPm> { create(this@applicationContext, ::createBrowserPm) }
        // Plain constructor call with no dependencies, unlike the create-based entries around it.
        factory { BlankPm() }
        factory<PdfViewerPm> { create(this@applicationContext, ::createPdfViewerPm) }
        factory<LocalMaterialsPm> { create(this@applicationContext, ::createLocalMaterialsPm) }
        factory<ProgramsPm> { create(this@applicationContext, ::createProgramsPm) }
        factory<FeedbackPm> { create(this@applicationContext, ::createFeedbackPm) }
        factory<ArticlePm> { create(this@applicationContext, ::createArticlePm) }
        factory<SelectionPm> { create(this@applicationContext, ::createSelectionPm) }
        factory<ProfilePm> { create(this@applicationContext, ::createProfilePm) }

        // Android Transient

        factory<PlayerRemoteViews> { create(this@applicationContext, ::createPlayerRemoteViews) }
    }
}
//CHECKSTYLE:ON
