/*
 * Merges the latest recent and saved materials into one screen state and turns the screen's user
 * actions into navigation messages. In onCreate, the recent and saved streams, each capped at five
 * items, are combined. A state appears only after both have emitted, and any later update from
 * either stream emits it again. The first combined state also decides whether to go straight to
 * the knowledge screen. All subscriptions are disposed when the model is destroyed.
 */
package ru.welsavia.sbervs.ui.home

import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import me.dmdev.rxpm.PresentationModel
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.downloads.GetSavedMaterialsInteractor
import ru.welsavia.sbervs.domain.material.GetRecentMaterialsInteractor
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.ui.MaterialSelected
import ru.welsavia.sbervs.ui.OpenAllDownloads
import ru.welsavia.sbervs.ui.OpenAllRecentMaterials
import ru.welsavia.sbervs.ui.ShowKnowledgeScreen
import ru.welsavia.sbervs.ui.common.ScreenPm

class HomePm(
    private val getRecentMaterialsInteractor: GetRecentMaterialsInteractor,
    private val getSavedMaterialsInteractor: GetSavedMaterialsInteractor,
) : ScreenPm() {

    data class ScreenState(
        val recentMaterials: List<Material>,
        val savedMaterials: List<Material>,
        val inProgress: Boolean
    ) {
        /**
         * This is true only after loading finishes with both lists empty. The initial state has
         * inProgress set to true, so the placeholder stays hidden until the first combined result
         * arrives.
         */
        val placeholderVisibility: Boolean
            get() = savedMaterials.isEmpty()
                    && recentMaterials.isEmpty()
                    && !inProgress
    }

    val screenState = State(ScreenState(emptyList(), emptyList(), true))
    val toolbarText = State(R.string.title_my_education)
    val findMaterialsClicks = Action<Unit>()
    val materialSelected = Action<Material>()
    val allSavedMaterialsClicks = Action<Unit>()
    val allRecentMaterialsClicks = Action<Unit>()

    override fun onCreate() {
        super.onCreate()
        // Recent materials are copied to a list and reversed, so they are shown in the opposite
        // order to the one the interactor gives.
        val stateSource =
            Observable.combineLatest(
                getRecentMaterialsInteractor.execute(MAX_MATERIALS_COUNT)
                    .map { it.toList().reversed() },
                getSavedMaterialsInteractor.execute(MAX_MATERIALS_COUNT),
                BiFunction { recentMaterials: List<Material>, savedMaterials: List<Material> -> recentMaterials to savedMaterials }
            ).map { (recentMaterials, savedMaterials) ->
                ScreenState(
                    recentMaterials = recentMaterials,
                    savedMaterials = savedMaterials,
                    inProgress = false
                )
            }

        // Only the first combined state is checked. If both lists are empty, the user is sent to
        // the knowledge screen once, and later empty states do not navigate again.
        stateSource.firstOrError()
            .filter { it.placeholderVisibility }
            .subscribe { sendNavigationMessage(ShowKnowledgeScreen()) }
            .untilDestroy()

        stateSource.subscribe(screenState.consumer)
            .untilDestroy()

        materialSelected.observable
            .subscribe { material -> sendNavigationMessage(MaterialSelected(material)) }
            .untilDestroy()

        findMaterialsClicks.observable
            .subscribe { sendNavigationMessage(ShowKnowledgeScreen()) }
            .untilDestroy()

        allSavedMaterialsClicks.observable
            .subscribe { sendNavigationMessage(OpenAllDownloads()) }
            .untilDestroy()

        allRecentMaterialsClicks.observable
            .subscribe { sendNavigationMessage(OpenAllRecentMaterials()) }
            .untilDestroy()
    }

    companion object {
        private const val MAX_MATERIALS_COUNT = 5
    }
}
