/*
 * Registers one Koin factory per screen presentation model in the application context, so every
 * lookup builds a new instance. Most definitions pass a provider function reference to the private
 * create helper, which applies the provider to the current context and then invokes the builder it
 * returns. BookPm is the exception: it is built inline from a Koin property and seven resolved
 * dependencies. The companion constants hold property key strings.
 */
package ru.welsavia.sbervs.ui

import org.koin.android.module.AndroidModule
import org.koin.dsl.context.Context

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
class UiModule : AndroidModule() {

    /**
     * These are plain key strings. In this file only the BookPm definition reads one, and it
     * writes the value as a literal rather than referring to BOOK_SCREEN_MATERIAL_ID, so the two
     * strings must stay identical or the lookup uses a different key.
     */
    companion object {
        const val ARTICLE_SCREEN_MATERIAL_ID = "article_screen_material_id"
        const val AUDIO_PLAYER_SCREEN_MATERIAL_ID = "audio_player_screen_material_id"
        const val AUTH_SCREEN_IS_LOGOUT = "auth_screen_is_logout"
        const val BOOK_SCREEN_MATERIAL_ID = "book_screen_material_id"
        const val BROWSER_SCREEN_TITLE = "browser_screen_title"
        const val BROWSER_SCREEN_URL = "browser_screen_url"
        const val FEEDBACK_SCREEN_TYPE = "feedback_screen_type"
        const val LOCAL_MATERIALS_SOURCE = "local_materials_source"
        const val MAP_SCREEN_ADDRESS = "map_screen_address"
        const val PDF_VIEWER_SCREEN_PATH = "pdf_viewer_screen_path"
        const val PDF_VIEWER_SCREEN_TITLE = "pdf_viewer_screen_title"
        const val PROGRAM_SCREEN_PROGRAM_ID = "program_screen_program_id"
        const val PROGRAM_STATUS_PAGE = "program_status_page"
        const val SELECTION_SCREEN_MATERIAL_ID = "selection_screen_material_id"
        const val TAGS_TYPE = "tags_type"
        const val VIDEO_SCREEN_MATERIAL_ID = "video_screen_material_id"
    }

    /**
     * Inside this block, this@applicationContext is the Context receiver of the lambda. Passing it
     * to create lets each provider resolve its own dependencies from the same context that holds
     * these definitions.
     */
    override fun context(): Context = applicationContext {

        // Base Pms:
        /**
         * Definitions here go into the app-wide Koin context. The factory makes a new MainPm on every
         * lookup, so no state is shared between screens.
         */
        // Dependencies are resolved in order: ResourceHelper, FeedbackGateway, CheckRootGateway,
        // AuthStateStorage, IsFeedbackRequiredInteractor, GetMaterialWithRefreshingInteractor
        factory { MainPm(get(), get(), get(), get(), get(), get()) }
        // PrimaryPm, LearningCenterPm and BlankPm are built directly because they take no
        // dependencies. The other Pms go through create with their matching provider.
        factory { PrimaryPm() }
        // Tracing create for this line: HomePmProvider(context) yields a function of no arguments,
        // and calling it yields the HomePm. A lookup therefore builds a fresh builder and a fresh
        // Pm each time. The explicit type argument fixes the type the definition is registered
        // under, which the later provider lines repeat in the same pattern.
        factory<HomePm> { create(this@applicationContext, ::HomePmProvider) }
        factory<KnowledgeCenterPm> { create(this@applicationContext, ::KnowledgeCenterPmProvider) }
        factory { LearningCenterPm() }

        // Pms:
        factory<FilterPm> { create(this@applicationContext, ::FilterPmProvider) }
        factory<FilterTagsPm> { create(this@applicationContext, ::FilterTagsPmProvider) }
        factory<ProgramPm> { create(this@applicationContext, ::ProgramPmProvider) }
        factory {
            // The material id is read as an Int property under the book key when the factory runs,
            // so that property must be present in the Koin context before a BookPm is resolved.
            // With the property at 42, the new Pm receives 42 as its first argument.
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
        factory<VideoPm> { create(this@applicationContext, ::VideoPmProvider) }
        factory<AudioPlayerPm> { create(this@applicationContext, ::AudioPlayerPmProvider) }
        factory<MapPm> { create(this@applicationContext, ::MapPmProvider) }
        factory<AuthPm> { create(this@applicationContext, ::AuthPmProvider) }
        factory<BrowserPm> { create(this@applicationContext, ::BrowserPmProvider) }
        factory { BlankPm() }
        factory<PdfViewerPm> { create(this@applicationContext, ::PdfViewerPmProvider) }
        factory<LocalMaterialsPm> { create(this@applicationContext, ::LocalMaterialsPmProvider) }
        factory<ProgramsPm> { create(this@applicationContext, ::ProgramsPmProvider) }
        factory<FeedbackPm> { create(this@applicationContext, ::FeedbackPmProvider) }
        factory<ArticlePm> { create(this@applicationContext, ::ArticlePmProvider) }
        factory<SelectionPm> { create(this@applicationContext, ::SelectionPmProvider) }
        // As with the lines above it, ProfilePm is bound only through its provider, so its
        // constructor arguments are decided in ProfilePmProvider and not here.
        factory<ProfilePm> { create(this@applicationContext, ::ProfilePmProvider) }

        // Android Transient

        factory<PlayerRemoteViews> { create(this@applicationContext, ::PlayerRemoteViewsProvider) }
    }
}
//CHECKSTYLE:ON

/** Builds the provider for the given Koin context and asks it for a new instance. */
private fun <T> create(context: Context, provider: (Context) -> () -> T): T = provider(context)()
