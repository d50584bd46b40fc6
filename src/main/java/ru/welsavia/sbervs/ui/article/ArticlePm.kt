/*
 * Presentation model for an article screen: on creation it loads the material by id into a state
 * and wires user actions to sharing, opening the article link and navigation messages. Every
 * subscription is bound with untilDestroy, so the flows run only from onCreate until the model is
 * destroyed. The loaded material feeds both the rating flag and the open-link flow, which reads
 * the latest article on each tap.
 */
package ru.welsavia.sbervs.ui.article

import me.dmdev.rxpm.PresentationModel

import ru.welsavia.sbervs.analytics.domain.analytics.EventShareMaterialButtonClick
import ru.welsavia.sbervs.domain.GetUrlWithAuthExtraHeadersInteractor
import ru.welsavia.sbervs.domain.material.AddRecentMaterialInteractor
import ru.welsavia.sbervs.domain.material.GetMaterialWithRefreshingInteractor
import ru.welsavia.sbervs.domain.material.MaterialArticle
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.gateway.ExceptionLoggerGateway
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.ui.MaterialNotFoundMessage
import ru.welsavia.sbervs.ui.OpenLink
import ru.welsavia.sbervs.ui.common.ScreenPm

class ArticlePm(
    private val materialId: Int,
    private val outIntentsHelper: OutIntentsHelper,
    private val getUrlWithAuthExtraHeadersInteractor: GetUrlWithAuthExtraHeadersInteractor,
    private val exceptionLoggerGateway: ExceptionLoggerGateway,
    private val getMaterialWithRefreshingInteractor: GetMaterialWithRefreshingInteractor,
    private val addRecentMaterialInteractor: AddRecentMaterialInteractor
) : ScreenPm() {

    /**
     * Holds null until the interactor first emits.
     */
    val material = State<MaterialArticle>(null)
    val ratingVisibility = State(false)
    /**
     * Only ever set to true, on the first and any later transitionChangeWasEnded action. Nothing
     * here sets it back to false.
     */
    val transitionChangeIsEnded = State(false)

    val transitionChangeWasEnded = Action<Unit>()
    val openArticleButtonClicks = Action<Unit>()
    val shareMaterialMenuButtonClicks = Action<Unit>()

    override fun onCreate() {
        super.onCreate()

        transitionChangeWasEnded.observable
            .map { true }
            .subscribe(transitionChangeIsEnded.consumer)
            .untilDestroy()

        // Each emission is cast to MaterialArticle. A material of another type throws
        // ClassCastException, which reaches the error handler below. The handler logs it and sends
        // MaterialNotFoundMessage, and that error also ends this subscription.
        getMaterialWithRefreshingInteractor.execute(materialId)
            .map { it as MaterialArticle }
            .subscribe(material.consumer, {
                exceptionLoggerGateway.log("$it")
                sendNavigationMessage(MaterialNotFoundMessage())
            })
            .untilDestroy()

        // Every new material resets the flag to false, so this code never shows the rating.
        material.observable
            .map { false }
            .subscribe(ratingVisibility.consumer)
            .untilDestroy()

        shareMaterialMenuButtonClicks.observable
            .track(EventShareMaterialButtonClick())
            .subscribe {
                // Shares by materialId rather than by the loaded material, so sharing works even
                // before the material arrives.
                outIntentsHelper.shareMaterial(materialId)
            }
            .untilDestroy()

        // Taps before the material has loaded, or on an article without a url, open nothing. The
        // click is recorded as a recent material before the URL with auth headers is built, and
        // the link opens only after both finish. A failure of either is shown, and the retry
        // keeps later taps working.
        openArticleButtonClicks.observable
            .withLatestFrom(material.observable) { _, article -> article }
            .filter { it.url != null }
            .flatMapSingle { article ->
                addRecentMaterialInteractor.execute(article)
                    .andThen(
                        getUrlWithAuthExtraHeadersInteractor.execute(article.url!!)
                    )
            }
            .handleError()
            .retry()
            .subscribe { (url, extraHeaders) ->
                sendNavigationMessage(OpenLink(url, extraHeaders))
            }
            .untilDestroy()
    }
}
