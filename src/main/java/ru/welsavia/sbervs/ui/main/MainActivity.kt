/*
 * Hosts two Conductor navigation stacks: the main router, which sits behind the bottom navigation,
 * and a second router inside a bottom sheet that holds the audio player or a blank screen.
 * Navigation messages arrive in handleNavigationMessage, which picks a screen and then pushes,
 * replaces or resets a stack, or moves the sheet between expanded, collapsed and hidden. Sheet
 * slide and state changes flow to MainPm through bottomSheetListener, and MainPm in turn sets the
 * peek height, the bottom bar offset and the container margin. Intents bring login and logout
 * callbacks, deep-linked material ids, download notification actions and a requested sheet state.
 * Fullscreen mode hides the sheet, switches to landscape and remembers the sheet state so it can
 * be restored later.
 */
package ru.welsavia.sbervs.ui.main

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.net.HttpURLConnection

import kotlin.reflect.KClass

import me.dmdev.rxpm.navigation.NavigationMessage
import me.dmdev.rxpm.navigation.NavigationMessageHandler
import me.dmdev.rxpm.widget.DialogControl

import org.koin.standalone.get
import org.koin.standalone.inject

import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.common.extensions.setStatusBarColor
import ru.welsavia.sbervs.common.extensions.toast
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.domain.material.MaterialAudio
import ru.welsavia.sbervs.domain.material.MaterialBook
import ru.welsavia.sbervs.domain.material.MaterialSelection
import ru.welsavia.sbervs.domain.material.MaterialUndefined
import ru.welsavia.sbervs.domain.material.MaterialVideo
import ru.welsavia.sbervs.extension.back
import ru.welsavia.sbervs.extension.currentController
import ru.welsavia.sbervs.extension.goTo
import ru.welsavia.sbervs.extension.setRoot
import ru.welsavia.sbervs.extension.showDialog
import ru.welsavia.sbervs.gateway.AudioGateway
import ru.welsavia.sbervs.network.AuthHelper
import ru.welsavia.sbervs.system.BottomSheetHelper
import ru.welsavia.sbervs.system.DeepLinkHelper
import ru.welsavia.sbervs.system.FileDownloadNotificationHelper
import ru.welsavia.sbervs.system.FolioHelper
import ru.welsavia.sbervs.system.InAppUpdatesHelper
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.ui.ApiErrorMessage
import ru.welsavia.sbervs.ui.Back
import ru.welsavia.sbervs.ui.ChooseFilterTags
import ru.welsavia.sbervs.ui.CollapseBottomSheet
import ru.welsavia.sbervs.ui.ExpandBottomSheet
import ru.welsavia.sbervs.ui.ForceReloginMessage
import ru.welsavia.sbervs.ui.Fullscreen
import ru.welsavia.sbervs.ui.HideBottomSheet
import ru.welsavia.sbervs.ui.Logout
import ru.welsavia.sbervs.ui.MaterialNotFoundMessage
import ru.welsavia.sbervs.ui.MaterialSelected
import ru.welsavia.sbervs.ui.NetworkErrorMessage
import ru.welsavia.sbervs.ui.OpenAllDownloads
import ru.welsavia.sbervs.ui.OpenAllRecentMaterials
import ru.welsavia.sbervs.ui.OpenAudioPlayer
import ru.welsavia.sbervs.ui.OpenAuthBrowser
import ru.welsavia.sbervs.ui.OpenAuthCanceledScreen
import ru.welsavia.sbervs.ui.OpenAuthErrorScreen
import ru.welsavia.sbervs.ui.OpenAuthResultScreen
import ru.welsavia.sbervs.ui.OpenBrowserScreen
import ru.welsavia.sbervs.ui.OpenEpubReader
import ru.welsavia.sbervs.ui.OpenFeedbackScreen
import ru.welsavia.sbervs.ui.OpenFilter
import ru.welsavia.sbervs.ui.OpenLink
import ru.welsavia.sbervs.ui.OpenMap
import ru.welsavia.sbervs.ui.OpenPdfReader
import ru.welsavia.sbervs.ui.OpenProgram
import ru.welsavia.sbervs.ui.ServiceUnavailableErrorMessage
import ru.welsavia.sbervs.ui.ShowHomeScreen
import ru.welsavia.sbervs.ui.ShowKnowledgeScreen
import ru.welsavia.sbervs.ui.ShowLearningScreen
import ru.welsavia.sbervs.ui.ShowProfileScreen
import ru.welsavia.sbervs.ui.article.ArticleScreen
import ru.welsavia.sbervs.ui.audio.screen.AudioPlayerScreen
import ru.welsavia.sbervs.ui.auth.AuthScreen
import ru.welsavia.sbervs.ui.blank.BlankScreen
import ru.welsavia.sbervs.ui.book.BookScreen
import ru.welsavia.sbervs.ui.browser.BrowserScreen
import ru.welsavia.sbervs.ui.common.BasePmActivity
import ru.welsavia.sbervs.ui.common.MessageDialog
import ru.welsavia.sbervs.ui.common.RateButtons
import ru.welsavia.sbervs.ui.common.Screen
import ru.welsavia.sbervs.ui.feedback.FeedbackScreen
import ru.welsavia.sbervs.ui.filter.FilterScreen
import ru.welsavia.sbervs.ui.filtertags.FilterTagsScreen
import ru.welsavia.sbervs.ui.localmaterials.LocalMaterialsScreen
import ru.welsavia.sbervs.ui.localmaterials.LocalMaterialsSource
import ru.welsavia.sbervs.ui.map.MapScreen
import ru.welsavia.sbervs.ui.pdfviewer.PdfViewerScreen
import ru.welsavia.sbervs.ui.program.ProgramScreen
import ru.welsavia.sbervs.ui.selection.SelectionScreen
import ru.welsavia.sbervs.ui.video.VideoScreen

import timber.log.Timber

@Suppress("PrivatePropertyName")
class MainActivity : BasePmActivity<MainPm>(), NavigationMessageHandler {

    companion object {
        /**
         * Intent extra holding a BottomSheetBehavior state. initBottomSheet reads it on first
         * launch, but only when an audio track exists. onNewIntent also reads it, and there only
         * STATE_EXPANDED has an effect.
         */
        const val EXTRA_BOTTOM_SHEET_STATE = "extra_bottom_sheet_state"

        /**
         * Sheet state that initBottomSheet uses when the launch intent carries no state extra.
         */
        const val DEFAULT_BOTTOM_SHEET_STATE = BottomSheetBehavior.STATE_COLLAPSED

        /**
         * Delay in milliseconds before setFullscreen(false) restores the sheet; for example, the
         * sheet comes back 100 ms after leaving landscape.
         */
        const val SHOW_BOTTOM_SHEET_DELAY = 100L

        /**
         * Source-only marker for ints that hold BottomSheetBehavior states. It is not kept at
         * runtime, and nothing checks the value.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class BottomSheetState

        /**
         * When this intent reaches a running activity through onNewIntent, the sheet expands
         * before the usual intent handling runs. On a fresh launch the same extra only matters if
         * audio exists, because initBottomSheet reads it only then.
         */
        fun getExpandBottomSheetIntent(context: Context) =
                Intent(context, MainActivity::class.java).apply {
                    putExtra(EXTRA_BOTTOM_SHEET_STATE, BottomSheetBehavior.STATE_EXPANDED)
                }
    }

    override val activityLayout: Int = R.layout.activity_main

    override val containerId: Int = ru.welsavia.sbervs.common.R.id.container

    override val rootScreen: AuthScreen = AuthScreen.newInstance()

    /**
     * Set in onCreate; any access before that throws UninitializedPropertyAccessException.
     */
    private lateinit var bottomSheetContainer: FrameLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>
    /**
     * Second Conductor router whose backstack lives inside the sheet, separate from the main
     * router.
     */
    private lateinit var bottomSheetRouter: Router

    /**
     * Fetched eagerly when the activity is constructed, unlike the lazily injected helpers below.
     */
    private val authStateHelper = get<AuthHelper>()
    private val outIntentsHelper by inject<OutIntentsHelper>()
    private val bottomSheetHelper by inject<BottomSheetHelper>()
    private val audioGateway by inject<AudioGateway>()
    private val folioHelper by inject<FolioHelper>()
    private val deepLinkHelper by inject<DeepLinkHelper>()
    private val inAppUpdatesHelper by inject<InAppUpdatesHelper>()

    /**
     * Sheet state saved when fullscreen starts. Only expanded and collapsed are restored when
     * fullscreen ends, so the hidden default restores nothing.
     */
    @field: BottomSheetState
    private var bottomSheetStateBeforeFullscreen: Int = BottomSheetBehavior.STATE_HIDDEN

    private val compositeDisposable = CompositeDisposable()

    /**
     * Relays the sheet's drag offset and state changes to MainPm. It is registered through
     * bottomSheetHelper in initBottomSheet and removed in onDestroy.
     */
    private val bottomSheetListener = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            presentationModel.changeBottomSheetPosition.consumer.accept(slideOffset)
        }

        override fun onStateChanged(bottomSheet: View, @BottomSheetState newState: Int) {
            presentationModel.changeBottomSheetState.consumer.accept(newState)
        }
    }

    /**
     * Screens for which checkAndHideBottomBar hides the bottom navigation. Matching uses the exact
     * class, so a subclass of a listed screen counts as not listed.
     */
    private val fullScreenControllers = setOf<KClass<out Screen<*>>>(
            AuthScreen::class,
            FilterScreen::class,
            FilterTagsScreen::class,
            AudioPlayerScreen::class,
            BookScreen::class,
            ArticleScreen::class,
            SelectionScreen::class,
            VideoScreen::class,
            MapScreen::class,
            BrowserScreen::class,
            PdfViewerScreen::class,
            LocalMaterialsScreen::class,
            FeedbackScreen::class
    )

    override fun providePresentationModel() = get<MainPm>()

    /**
     * Layout flags are set first so content draws under the status bar. The theme must be set
     * before super.onCreate creates the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        window.decorView.systemUiVisibility =
                (SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)

        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        setStatusBarColor(R.color.primary_dark)

        bottomSheetContainer = findViewById(R.id.bottomSheetContainer)
        // The sheet router restores its own backstack from savedInstanceState.
        bottomSheetRouter = Conductor.attachRouter(this, bottomSheetContainer, savedInstanceState)
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer)

        // Must run after the router and behaviour above are set, since it may push the audio
        // player and reads the sheet state.
        initBottomSheet()

        // On first creation the launch intent goes through the same download and deep-link
        // handling as later intents.
        handleIntent(intent)

        inAppUpdatesHelper.checkForUpdates(this)
    }

    /**
     * Dispatches intents delivered to the running activity: logout callbacks, login callbacks
     * carrying an auth response, or any other intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return

        when {
            // Checked before login, so an intent that matches both is treated as a logout.
            authStateHelper.isLogoutIntent(intent) -> {
                Timber.d("isLogoutIntent: ${intent.data}")
                handleNavigationMessage(OpenAuthCanceledScreen())
            }
            authStateHelper.isLoginIntent(intent) -> {
                Timber.d("isLoginIntent: ${intent.data}")
                // The response is processed asynchronously; success or failure is forwarded to
                // AuthScreen through handleNavigationMessage.
                authStateHelper.handleAuthResponse(intent.data)
                        .subscribe({
                            Timber.d("auth success")
                            handleNavigationMessage(OpenAuthResultScreen(intent))
                        }, { e ->
                            Timber.e("auth error: $e")
                            handleNavigationMessage(OpenAuthErrorScreen(e))
                        }).addTo(compositeDisposable)
            }
            else -> {
                // Only an explicit STATE_EXPANDED extra has an effect. A missing extra defaults to
                // collapsed and leaves the sheet as it is.
                if (intent.getIntExtra(EXTRA_BOTTOM_SHEET_STATE, BottomSheetBehavior.STATE_COLLAPSED) == BottomSheetBehavior.STATE_EXPANDED) {
                    expandBottomSheet()
                }
                handleIntent(intent)
            }
        }
    }

    /**
     * Handles a notification download action first, then passes a deep-linked material id to the
     * pm if one can be parsed. An intent with neither does nothing.
     */
    private fun handleIntent(intent: Intent) {
        handleFileDownloadIntent(intent)
        val sharedId = deepLinkHelper.parseMaterialId(intent)
        if (sharedId != null) {
            sharedId passTo presentationModel.handleSharedMaterialId.consumer
        }
    }

    override fun onStop() {
        folioHelper.cancel()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A pending auth response no longer navigates on this destroyed activity.
        compositeDisposable.dispose()
        // Pairs with addListener in initBottomSheet so the helper stops calling into this
        // destroyed activity.
        bottomSheetHelper.removeListener(bottomSheetListener)
    }

    override fun onBindPresentationModel(pm: MainPm) {

        // MainPm drives the sheet's peek height here; the next two bindings move the bottom bar
        // and reserve space below the main container.
        pm.bottomSheetHeight.observable bindTo { height ->
            bottomSheetBehavior.peekHeight = height
        }

        pm.bottomNavigationTranslationY.observable bindTo { y ->
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).translationY = y
        }

        // Only the bottom margin is set, and the params are reassigned so the layout picks up the
        // change.
        pm.containerMargin.observable bindTo { bottom ->
            val lp = findViewById<FrameLayout>(R.id.container).layoutParams as CoordinatorLayout.LayoutParams
            lp.setMargins(0, 0, 0, bottom)
            findViewById<FrameLayout>(R.id.container).layoutParams = lp
        }

        // Returning true keeps the tapped item shown as selected; the pm decides what to open for
        // that item id.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener {
            it.itemId passTo pm.bottomNavigation.consumer
            true
        }

        pm.feedbackDialog bindTo { _, dialog ->
            createAlertDialogForFeedbackRequest(dialog)
        }

        pm.loadingErrorDialog bindTo { _, _ ->
            AlertDialog.Builder(this).apply {
                setMessage(R.string.error_access_denied)
                setPositiveButton(R.string.ok, null)
            }.create()
        }

        // Cannot be cancelled, and its only button closes the activity.
        pm.hasRootDialog bindTo { _, _ ->
            AlertDialog.Builder(this)
                    .setMessage(R.string.error_has_root)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok) { _, _ -> finish() }
                    .create()
        }

        pm.projectClosingDialog bindTo { _, _ ->
            AlertDialog.Builder(this).apply {
                setTitle(R.string.project_closing_title)
                setMessage(R.string.project_closing_text)
                setCancelable(false)
                setPositiveButton(R.string.skip) { dialog, _ -> dialog.dismiss() }
            }.create().apply {
                // Runs after the dialog is shown, when its message view exists. Here findViewById
                // resolves on the dialog, and LinkMovementMethod makes links in the message
                // clickable.
                setOnShowListener {
                    findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
                }
            }
        }
    }

    /**
     * Returns true for every message, including types with no branch, so callers always see the
     * message as handled.
     */
    override fun handleNavigationMessage(message: NavigationMessage): Boolean {
        when (message) {
            is NetworkErrorMessage -> {
                showMessageDialog(resources.getString(R.string.error_offline))
            }

            is ApiErrorMessage -> {
                // Maps the HTTP status to a message; for example, 404 gives the not-found text and
                // 502 falls to the undefined error.
                val msg = when (message.code) {
                    HttpURLConnection.HTTP_FORBIDDEN -> R.string.error_access_denied
                    HttpURLConnection.HTTP_NOT_FOUND -> R.string.error_not_found
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> R.string.error_service_not_available
                    else -> R.string.error_undefined_error
                }
                showMessageDialog(resources.getString(msg))
            }

            is ServiceUnavailableErrorMessage -> {
                showMessageDialog(resources.getString(R.string.error_service_not_available))
            }

            is ForceReloginMessage -> {
                // The main stack is reset to AuthScreen first, and only then is the message dialog
                // shown through the router.
                setRoot(AuthScreen.newInstance(true))
                showMessageDialog(resources.getString(R.string.error_force_relogin))
            }

            is Back -> {
                navBack()
            }

            is Fullscreen -> {
                setFullscreen(message.fullscreen)
            }

            is HideBottomSheet -> {
                // Replaces the sheet stack with a blank screen, then hides the sheet after a post.
                bottomSheetNavTo(BlankScreen.newInstance(), BottomSheetBehavior.STATE_HIDDEN)
            }

            is CollapseBottomSheet -> {
                collapseBottomSheet()
            }

            is ExpandBottomSheet -> {
                expandBottomSheet()
            }

            is ShowHomeScreen -> setPrimaryPage(PrimaryScreen.PAGE_HOME)

            is ShowKnowledgeScreen -> setPrimaryPage(PrimaryScreen.PAGE_KNOWLEDGE)

            is ShowLearningScreen -> setPrimaryPage(PrimaryScreen.PAGE_LEARNING)

            is ShowProfileScreen -> setPrimaryPage(PrimaryScreen.PAGE_PROFILE)

            is OpenAudioPlayer -> {
                // An existing player, found in the sheet router by its class-name tag, is reused.
                // Only its material id changes and the sheet expands, so the sheet stack is kept.
                val audioPlayer = bottomSheetRouter.getControllerWithTag(AudioPlayerScreen::class.java.name) as? AudioPlayerScreen
                if (audioPlayer == null) {
                    bottomSheetNavTo(AudioPlayerScreen.newInstance(message.materialId))
                } else {
                    audioPlayer.setMaterialId(message.materialId)
                    expandBottomSheet()
                }
            }

            is OpenEpubReader -> {
                folioHelper.openBook(message.file, message.bookId)
            }

            is OpenPdfReader -> {
                navTo(PdfViewerScreen.newInstance(message.path, message.title))
            }

            is MaterialSelected -> {
                // Audio opens in the sheet. The other material kinds go to the main router through
                // navToMaterial, and an undefined kind only shows a toast.
                when (message.material) {
                    is MaterialBook -> {
                        navToMaterial(BookScreen.newInstance(message.material.id))
                    }
                    is MaterialVideo -> {
                        navToMaterial(VideoScreen.newInstance(message.material.id))
                    }
                    is MaterialArticle -> {
                        navToMaterial(ArticleScreen.newInstance(message.material.id))
                    }
                    is MaterialSelection -> {
                        navToMaterial(SelectionScreen.newInstance(message.material.id))
                    }
                    is MaterialAudio -> {
                        bottomSheetNavTo(AudioPlayerScreen.newInstance(message.material.id))
                    }
                    is MaterialUndefined -> {
                        Toast.makeText(this, R.string.undefined_material, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            is OpenAuthBrowser -> {
                authStateHelper.performAuthorizationRequest(this)
            }

            is Logout -> {
                setRoot(AuthScreen.newInstance(true))
            }

            is OpenAuthResultScreen -> {
                // If no AuthScreen is in the main stack, the result is dropped; the two cases
                // below behave the same way.
                val authScreen = router.getControllerWithTag(AuthScreen::class.java.name) as? AuthScreen
                authScreen?.onAuthResult(message.data)
            }
            is OpenAuthErrorScreen -> {
                val authScreen = router.getControllerWithTag(AuthScreen::class.java.name) as? AuthScreen
                authScreen?.onAuthError(message.throwable)
            }
            is OpenAuthCanceledScreen -> {
                val authScreen = router.getControllerWithTag(AuthScreen::class.java.name) as? AuthScreen
                authScreen?.onAuthCanceled()
            }

            is OpenLink -> {
                outIntentsHelper.openLink(message.link, message.extraHeaders)
            }

            is OpenBrowserScreen -> {
                navTo(BrowserScreen.newInstance(message.link, message.title))
            }

            is ChooseFilterTags -> {
                navTo(FilterTagsScreen.newInstance(message.tagType))
            }

            is OpenFilter -> {
                navTo(FilterScreen())
            }

            is OpenProgram -> {
                navTo(ProgramScreen.newInstance(message.programId))
            }

            is OpenMap -> {
                navTo(MapScreen.newInstance(message.address))
            }

            is MaterialNotFoundMessage -> {
                // Leaves the screen that failed to load, then shows a toast explaining why.
                navBack()
                toast(R.string.error_can_t_loading_material)
            }

            is OpenAllDownloads -> {
                navTo(LocalMaterialsScreen.newInstance(LocalMaterialsSource.DOWNLOADS))
            }

            is OpenAllRecentMaterials -> {
                navTo(LocalMaterialsScreen.newInstance(LocalMaterialsSource.RECENT))
            }

            is OpenFeedbackScreen -> {
                navTo(FeedbackScreen.newInstance(message.feedbackType))
            }
        }
        return true
    }

    /**
     * Leaving landscape first restores portrait orientation and the saved sheet state.
     */
    override fun onBackPressed() {
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) setFullscreen(false)
        // Back goes to the sheet's own stack only when the sheet is expanded and that router
        // consumed it; otherwise the default activity handling runs.
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED && bottomSheetRouter.handleBack()) {
            // has back in bottom sheet stack
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Sends true, meaning the bottom bar is shown, when the screen's class is not in
     * fullScreenControllers. For example, ProgramScreen gives true and BookScreen gives false.
     */
    private fun checkAndHideBottomBar(screen: Controller) {
        (screen::class !in fullScreenControllers) passTo presentationModel.changeBottomNavigationVisible.consumer
    }

    /**
     * Material screens replace one another instead of stacking. With Home then Book A on top,
     * opening Video B leaves Home then Video B, so back returns to Home.
     */
    private fun navToMaterial(screen: Controller) {
        checkAndHideBottomBar(screen)
        val controller = router.currentController
        if (controller is BookScreen || controller is VideoScreen || controller is ArticleScreen || controller is SelectionScreen) {
            router.replaceTopController(RouterTransaction.with(screen))
        } else {
            router.goTo(screen)
        }
    }

    private fun navTo(screen: Controller) {
        checkAndHideBottomBar(screen)
        router.goTo(screen)
    }

    /**
     * Like navTo and navToMaterial, this updates bottom bar visibility before changing the main
     * router.
     */
    private fun setRoot(screen: Controller) {
        checkAndHideBottomBar(screen)
        router.setRoot(screen)
    }

    /**
     * The sheet stack is replaced, not pushed. The state change is posted so it runs after the
     * current main-thread work, and any state other than the three listed is ignored.
     */
    private fun bottomSheetNavTo(screen: Controller, @BottomSheetState initialState: Int = BottomSheetBehavior.STATE_EXPANDED) {
        bottomSheetRouter.setRoot(screen)
        bottomSheetContainer.post {
            when (initialState) {
                BottomSheetBehavior.STATE_EXPANDED -> expandBottomSheet()
                BottomSheetBehavior.STATE_COLLAPSED -> collapseBottomSheet()
                BottomSheetBehavior.STATE_HIDDEN -> hideBottomSheet()
            }
        }
    }

    /**
     * position is both the index into the bottom menu and the PrimaryScreen page.
     */
    private fun setPrimaryPage(position: Int) {
        // If the top is not a PrimaryScreen, one found by tag is returned to by popping to root.
        // When none is found, a new one becomes the root.
        if (router.backstack.last().controller() !is PrimaryScreen) {
            val topPrimaryScreen = router.getControllerWithTag(PrimaryScreen::class.java.name)
            if (topPrimaryScreen !is PrimaryScreen) {
                val newPrimaryScreen = PrimaryScreen()
                checkAndHideBottomBar(newPrimaryScreen)
                router.setRoot(newPrimaryScreen)
            } else {
                router.popToRoot()
                router.currentController?.let { checkAndHideBottomBar(it) }
            }
        }

        // Menu selection and page change happen only when the page differs; for example, asking
        // for page 1 while already on page 1 does nothing.
        val primaryScreen = router.backstack.last().controller() as? PrimaryScreen
        val newMenuItemId = findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(position).itemId
        if (primaryScreen != null && primaryScreen.currentPage() != position) {
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = newMenuItemId
            primaryScreen.setPage(position)
        }
    }

    /**
     * An expanded sheet takes the back step: it collapses when its stack holds more than one
     * screen, otherwise it hides. The main stack is left untouched.
     */
    private fun navBack() {
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            if (bottomSheetRouter.backstackSize > 1) {
                collapseBottomSheet()
            } else {
                hideBottomSheet()
            }
            return
        }
        // When the main router has nothing to pop, the activity finishes.
        if (!router.back()) {
            finish()
        }
        val controller = router.backstack.last().controller()
        checkAndHideBottomBar(controller)
    }

    /**
     * isHideable must be true before STATE_HIDDEN is requested, otherwise the behaviour refuses
     * the hidden state.
     */
    private fun hideBottomSheet() {
        bottomSheetBehavior.isHideable = true
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * The state is set first, then hiding is turned off so the user cannot swipe the sheet away.
     */
    private fun expandBottomSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.isHideable = false
    }

    private fun collapseBottomSheet() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        bottomSheetBehavior.isHideable = false
    }

    private fun initBottomSheet() {
        bottomSheetHelper.attachToBottomSheetBehavior(bottomSheetBehavior)
        bottomSheetHelper.addListener(bottomSheetListener)
        // A track already in the gateway means the player is restored into the sheet, using the
        // launch intent's state or collapsed.
        if (audioGateway.getAudio() != null) {
            val bottomSheetState = intent.getIntExtra(EXTRA_BOTTOM_SHEET_STATE, DEFAULT_BOTTOM_SHEET_STATE)
            bottomSheetNavTo(AudioPlayerScreen.newInstance(), bottomSheetState)
            // The state is read here before the posted change runs. If the sheet is already
            // collapsed, the pm is given the requested state directly, since no change may be
            // reported.
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                presentationModel.changeBottomSheetState.consumer.accept(bottomSheetState)
            }
        } else {
            hideBottomSheet()
        }
    }

    /**
     * Fullscreen hides the sheet and forces landscape with immersive UI. Leaving it forces
     * portrait and restores the saved sheet state after SHOW_BOTTOM_SHEET_DELAY.
     */
    private fun setFullscreen(fullscreen: Boolean) {
        if (fullscreen) {
            // Saved before hiding; saving after would store the hidden state.
            bottomSheetStateBeforeFullscreen = bottomSheetBehavior.state
            hideBottomSheet()
        } else {
            // Restore the bottom sheet state after a short delay
            bottomSheetContainer.postDelayed({
                when (bottomSheetStateBeforeFullscreen) {
                    BottomSheetBehavior.STATE_EXPANDED -> expandBottomSheet()
                    BottomSheetBehavior.STATE_COLLAPSED -> collapseBottomSheet()
                }
            }, SHOW_BOTTOM_SHEET_DELAY)
        }

        // Immersive sticky hides both system bars, and a swipe shows them only briefly.
        val flag = if (fullscreen) {
            SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        requestedOrientation = if (fullscreen) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        window.decorView.systemUiVisibility = flag
    }

    private fun showMessageDialog(message: String) {
        router.showDialog(MessageDialog.newInstance(message))
    }

    /**
     * Only action 0 is supported, and it shows the home page; any other action on a download
     * intent throws IllegalStateException.
     */
    private fun handleFileDownloadIntent(intent: Intent?) {
        if (FileDownloadNotificationHelper.isFileDownloadIntent(intent) && intent != null) {
            when (FileDownloadNotificationHelper.getAction(intent)) {
                0 -> {
                    handleNavigationMessage(ShowHomeScreen())
                }
                else -> {
                    throw IllegalStateException("Action not supported")
                }
            }
        }
    }

    /**
     * Each button sends its RateButtons result to the pm, and LIKE also opens the store page. The
     * dialog is not cancelable, so back presses and outside taps do not close it.
     */
    private fun createAlertDialogForFeedbackRequest(dialogControl: DialogControl<Unit, RateButtons>): AlertDialog {
        return AlertDialog.Builder(this)
                .setMessage(R.string.feedback_dialog_title)
                .setPositiveButton(R.string.feedback_dialog_like_button) { _, _ ->
                    dialogControl.sendResult(RateButtons.LIKE)
                    outIntentsHelper.openGooglePlayAppPage()
                }
                .setNegativeButton(R.string.feedback_dialog_improve_button) { _, _ ->
                    dialogControl.sendResult(RateButtons.IMPROVE)
                }
                .setNeutralButton(R.string.feedback_dialog_cancel_button) { _, _ ->
                    dialogControl.sendResult(RateButtons.CANCEL)
                }
                .setCancelable(false)
                .create()
    }
}
