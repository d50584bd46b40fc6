/*
 * Resolves the app's Koin definitions the way its screens, activity and services ask for them, so
 * a definition that cannot be built, or that gives an object of the wrong type, fails a test. The
 * first test builds every screen with each of its argument variants and has it provide its
 * presentation model. It then resolves, by class and by name, what the activity and services
 * inject. The second test checks scoping: lookups in the video and audio scopes give one instance
 * while the scope lives and new ones after releaseContext, while the user gateway outlives both.
 * Both tests reach the standalone Koin context directly through byClass and byName.
 */
package ru.welsavia.sbervs

import android.content.SharedPreferences
import android.support.v4.media.session.MediaSessionCompat
import java.lang.reflect.Proxy
import kotlin.reflect.KClass
import me.dmdev.rxpm.PmView
import okhttp3.OkHttpClient
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.StandAloneContext
import org.koin.standalone.releaseContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.welsavia.sbervs.domain.program.ProgramStatus
import ru.welsavia.sbervs.domain.progress.SaveAudioProgressInteractor
import ru.welsavia.sbervs.domain.progress.SaveAudioSpeedInteractor
import ru.welsavia.sbervs.domain.progress.SaveVideoProgressInteractor
import ru.welsavia.sbervs.gateway.AudioGateway
import ru.welsavia.sbervs.gateway.DownloadsGateway
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.gateway.UserGateway
import ru.welsavia.sbervs.gateway.VideoGateway
import ru.welsavia.sbervs.network.AuthHelper
import ru.welsavia.sbervs.player.ExoPlayer
import ru.welsavia.sbervs.player.Player
import ru.welsavia.sbervs.player.audio.AudioPlayerAudioFocusHelper
import ru.welsavia.sbervs.system.AudioNotificationsHelper
import ru.welsavia.sbervs.system.BottomSheetHelper
import ru.welsavia.sbervs.system.DeepLinkHelper
import ru.welsavia.sbervs.system.FolioHelper
import ru.welsavia.sbervs.system.InAppUpdatesHelper
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.ui.article.ArticleScreen
import ru.welsavia.sbervs.ui.audio.screen.AudioPlayerScreen
import ru.welsavia.sbervs.ui.auth.AuthScreen
import ru.welsavia.sbervs.ui.blank.BlankScreen
import ru.welsavia.sbervs.ui.book.BookScreen
import ru.welsavia.sbervs.ui.browser.BrowserScreen
import ru.welsavia.sbervs.ui.feedback.FeedbackScreen
import ru.welsavia.sbervs.ui.feedback.FeedbackType
import ru.welsavia.sbervs.ui.filter.FilterScreen
import ru.welsavia.sbervs.ui.filtertags.FilterTagsScreen
import ru.welsavia.sbervs.ui.filtertags.TagsType
import ru.welsavia.sbervs.ui.home.HomeScreen
import ru.welsavia.sbervs.ui.knowledge.KnowledgeCenterScreen
import ru.welsavia.sbervs.ui.learning.LearningCenterScreen
import ru.welsavia.sbervs.ui.learning.programs.ProgramsScreen
import ru.welsavia.sbervs.ui.localmaterials.LocalMaterialsScreen
import ru.welsavia.sbervs.ui.localmaterials.LocalMaterialsSource
import ru.welsavia.sbervs.ui.main.MainPm
import ru.welsavia.sbervs.ui.main.PrimaryScreen
import ru.welsavia.sbervs.ui.map.MapScreen
import ru.welsavia.sbervs.ui.pdfviewer.PdfViewerScreen
import ru.welsavia.sbervs.ui.profile.ProfileScreen
import ru.welsavia.sbervs.ui.program.ProgramScreen
import ru.welsavia.sbervs.ui.selection.SelectionScreen
import ru.welsavia.sbervs.ui.video.VideoScreen

/** The Koin modules of allModules(), as TheApplication starts them, against what the code asks of them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModulesTest {

    /**
     * A getter, so each use reads whichever Koin context is live at that moment.
     */
    private val koin get() = StandAloneContext.koinContext

    /**
     * Builds, or returns the live, instance for the definition found for [type], and asserts the
     * result really is a [type].
     */
    private fun byClass(type: KClass<*>): Any = koin.instanceFactory.retrieveInstance<Any>(koin.beanRegistry.searchAll(type)).also { assertTrue(type.isInstance(it)) }

    /**
     * The same lookup keyed by definition name, for beans registered under a name, such as players
     * and preferences; callers check the type themselves.
     */
    private fun byName(name: String): Any = koin.instanceFactory.retrieveInstance(koin.beanRegistry.searchByName(name))

    @Test
    fun everyScreenActivityAndServiceFindsWhatItAsksFor() {
        // each screen sets its properties and asks for its presentation model itself
        val screens: List<PmView<*>> = listOf(
            AuthScreen.newInstance(), AuthScreen.newInstance(true), PrimaryScreen(), HomeScreen(), KnowledgeCenterScreen(),
            LearningCenterScreen(), ProfileScreen(), FilterScreen(), BookScreen.newInstance(101), VideoScreen.newInstance(104),
            AudioPlayerScreen.newInstance(107), AudioPlayerScreen.newInstance(), ArticleScreen.newInstance(108), SelectionScreen.newInstance(109),
            ProgramScreen.newInstance(201), MapScreen.newInstance("Москва, Кутузовский проспект, 32"), BlankScreen.newInstance(),
            BrowserScreen.newInstance("${AppDriver.server.url}programs/201/view", "Программа"), PdfViewerScreen.newInstance("/books/102.pdf", "Книга")
        ) + TagsType.values().map { FilterTagsScreen.newInstance(it) } + FeedbackType.values().map { FeedbackScreen.newInstance(it) } +
            LocalMaterialsSource.values().map { LocalMaterialsScreen.newInstance(it) } + ProgramStatus.values().map { ProgramsScreen.newInstance(it) }
        // Each screen resolves its presentation model, and with it the model's own dependencies,
        // so a missing or broken definition throws here.
        screens.forEach { it.providePresentationModel() }

        // Types injected outside the screens, grouped by the activity or service whose comment
        // follows them.
        listOf(
            AuthHelper::class, MainPm::class, OutIntentsHelper::class, BottomSheetHelper::class, AudioGateway::class, FolioHelper::class,
            DeepLinkHelper::class, InAppUpdatesHelper::class, // MainActivity
            DownloadsGateway::class, // DownloadsService
            AudioNotificationsHelper::class, AudioPlayerAudioFocusHelper::class, SaveAudioProgressInteractor::class,
            ExceptionLoggerGateway::class, SaveAudioSpeedInteractor::class // PlayerService
        ).forEach { byClass(it) }

        // Each name is paired with the type its users cast it to. The name is passed as the
        // assertion message, so a failure names the bean. Both media sessions share one type but
        // are separate names.
        mapOf(
            "player_default" to Player::class, "media_session_audio" to MediaSessionCompat::class, "player_video" to ExoPlayer::class,
            "media_session_video" to MediaSessionCompat::class, "OKHTTP_COMMON" to OkHttpClient::class, "OKHTTP_NO_HEADERS" to OkHttpClient::class
        ).plus(listOf("default_prefs", "recent_prefs", "auth_prefs", "book_prefs", "feedback_pref").map { it to SharedPreferences::class })
            .forEach { (name, type) -> assertTrue(name, type.isInstance(byName(name))) }
    }

    @Test
    fun playersLiveInTheirContextUntilItIsReleased() {
        // Resolved once here so that the assertSame lines below show a second lookup within the
        // live scope returns this same object.
        val videoPlayer = byName("player_video") as ExoPlayer
        val audioPlayer = byName("player_default")
        val user = byClass(UserGateway::class)
        val videoGateway = byClass(VideoGateway::class) as VideoGateway
        val saveVideo = byClass(SaveVideoProgressInteractor::class)
        assertSame(videoPlayer, byName("player_video"))
        assertSame(saveVideo, byClass(SaveVideoProgressInteractor::class))
        // the video screen and its gateway drive one player
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Player.PlayerCallback::class.java)) { proxy, method, args ->
            when (method.name) { "hashCode" -> System.identityHashCode(proxy); "equals" -> proxy === args[0]; else -> null }
        } as Player.PlayerCallback
        // The proxy hashes and compares by identity, so the membership check below can find it
        // whatever collection listeners is. Its other methods do nothing.
        videoGateway.addPlayerEventsListener(callback)
        // The gateway registered the listener on the very player resolved under player_video, so
        // both share one instance in the video scope.
        assertTrue(callback in videoPlayer.listeners)

        // After release, the player, gateway and save interactor are all rebuilt on the next
        // lookup, so each assertNotSame compares an old object with a new one.
        releaseContext(Scopes.VIDEO_SCREEN) // as VideoPm does when destroyed
        assertNotSame(videoPlayer, byName("player_video"))
        assertNotSame(videoGateway, byClass(VideoGateway::class))
        assertNotSame(saveVideo, byClass(SaveVideoProgressInteractor::class))
        // The audio player and the user gateway sit outside the video scope and survive its
        // release.
        assertSame(audioPlayer, byName("player_default"))
        assertSame(user, byClass(UserGateway::class))

        // Releasing the audio scope renews the default player, while the user gateway still
        // survives, so it belongs to neither scope.
        releaseContext(Scopes.AUDIO_PLAYER) // as PlayerService does when destroyed
        assertNotSame(audioPlayer, byName("player_default"))
        assertSame(user, byClass(UserGateway::class))
    }
}
