package ru.welsavia.sbervs.ui

import org.koin.android.module.AndroidModule
import org.koin.dsl.context.Context
import ru.welsavia.sbervs.ui.main.MainPm

class UiModule : AndroidModule() {

    /**
     * These are compile-time string keys. If a value is changed, every key must still be distinct,
     * or two names would point to the same entry.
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
     * Definitions here go into the app-wide Koin context. The factory makes a new MainPm on every
     * lookup, so no state is shared between screens.
     */
    override fun context(): Context = applicationContext {
        // Dependencies are resolved in order: ResourceHelper, FeedbackGateway, CheckRootGateway,
        // AuthStateStorage, IsFeedbackRequiredInteractor, GetMaterialWithRefreshingInteractor
        factory { MainPm(get(), get(), get(), get(), get(), get()) }
    }
}
