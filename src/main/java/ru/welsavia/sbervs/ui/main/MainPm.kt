/*
 * Presentation model for the main screen. At creation it shows one of two start-up dialogs, asks
 * for feedback when required, and turns UI actions into state changes and navigation messages.
 * Bottom navigation visibility and bottom sheet state are kept in private states. Each change to
 * them calls updateBottomItemsPosition, which animates the container margin, sheet height and
 * navigation offset from their current values to targets derived from those states. Navigation
 * clicks are tracked as analytics events and mapped to screen messages. A shared material id is
 * loaded only for an authorized user.
 */
package ru.welsavia.sbervs.ui.main

import android.animation.ValueAnimator
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import me.dmdev.rxpm.widget.dialogControl
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.analytics.AnalyticsEvent
import ru.welsavia.sbervs.analytics.domain.analytics.EventHomeButtonButtonClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventKnowledgeCenterButtonClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventLearningCenterButtonClick
import ru.welsavia.sbervs.analytics.domain.analytics.EventProfileButtonClick
import ru.welsavia.sbervs.domain.feedback.IsFeedbackRequiredInteractor
import ru.welsavia.sbervs.domain.material.GetMaterialWithRefreshingInteractor
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.gateway.CheckRootGateway
import ru.welsavia.sbervs.gateway.FeedbackGateway
import ru.welsavia.sbervs.storage.AuthStateStorage
import ru.welsavia.sbervs.system.ResourceHelper
import ru.welsavia.sbervs.ui.MaterialSelected
import ru.welsavia.sbervs.ui.OpenFeedbackScreen
import ru.welsavia.sbervs.ui.ShowHomeScreen
import ru.welsavia.sbervs.ui.ShowKnowledgeScreen
import ru.welsavia.sbervs.ui.ShowLearningScreen
import ru.welsavia.sbervs.ui.ShowProfileScreen
import ru.welsavia.sbervs.ui.common.RateButtons
import ru.welsavia.sbervs.ui.common.ScreenPm
import ru.welsavia.sbervs.ui.feedback.FeedbackType

class MainPm(
    private val resourceHelper: ResourceHelper,
    private val feedbackGateway: FeedbackGateway,
    private val checkRootGateway: CheckRootGateway,
    private val authStateStorage: AuthStateStorage,
    private val feedbackIsRequiredInteractor: IsFeedbackRequiredInteractor,
    private val getMaterialWithRefreshingInteractor: GetMaterialWithRefreshingInteractor
) : ScreenPm() {

    val feedbackDialog = dialogControl<Unit, RateButtons>()
    val loadingErrorDialog = dialogControl<Unit, Unit>()
    val hasRootDialog = dialogControl<Unit, Unit>()
    val projectClosingDialog = dialogControl<Unit, Unit>()
    val bottomNavigation = Action<Int>()

    /**
     * Latest sheet state, fed by changeBottomSheetState; getContainerMarginState reads it by
     * default.
     */
    private val bottomSheetState = State(BottomSheetBehavior.STATE_HIDDEN)
    private val bottomNavigationVisible = State(false)
    /**
     * Starts shifted down by the full navigation height, matching bottomNavigationVisible starting
     * as false.
     */
    val bottomNavigationTranslationY = State(resourceHelper.getDimen(R.dimen.bottom_navigation_height))
    val bottomSheetHeight = State(resourceHelper.getDimen(R.dimen.bottom_sheet_peek_height).toInt())
    /**
     * Starts at 0 and only changes through the animator in updateBottomItemsPosition.
     */
    val containerMargin = State(0)

    val changeBottomNavigationVisible = Action<Boolean>()
    val changeBottomSheetState = Action<Int>()
    val changeBottomSheetPosition = Action<Float>()

    val handleSharedMaterialId = Action<Int>()

    override fun onCreate() {
        super.onCreate()

        // Exactly one dialog is shown at creation: the root dialog on a rooted device, otherwise
        // the project closing dialog.
        if (checkRootGateway.isRooted()) {
            hasRootDialog.show(Unit)
        } else {
            projectClosingDialog.show(Unit)
        }

        // The dialog is only shown when the interactor emits true; each chosen button leads to one
        // gateway call or one navigation message.
        feedbackIsRequiredInteractor.execute()
            .filter { it }
            .flatMapMaybe { feedbackDialog.showForResult(Unit) }
            .subscribe { rateChoice ->
                when (rateChoice) {
                    RateButtons.LIKE -> feedbackGateway.setFeedbackSent()
                    RateButtons.IMPROVE -> sendNavigationMessage(OpenFeedbackScreen(FeedbackType.IMPROVE))
                    RateButtons.CANCEL -> feedbackGateway.resetGatewayToDefault()
                }
            }.untilDestroy()

        changeBottomNavigationVisible.observable.subscribe {
            // The value is stored before animating, because updateBottomItemsPosition reads
            // bottomNavigationVisible.value for its targets.
            bottomNavigationVisible.consumer.accept(it)
            updateBottomItemsPosition()
        }.untilDestroy()

        // Drag progress outside 0..1 is dropped, and nothing moves while navigation is hidden.
        // With a navigation height of 56, progress 0.5 gives a translation of 28.
        changeBottomSheetPosition.observable
            .filter { it in 0F..1F }
            .filter { bottomNavigationVisible.value }
            .map { resourceHelper.getDimen(R.dimen.bottom_navigation_height) * it }
            .subscribe(bottomNavigationTranslationY.consumer)
            .untilDestroy()

        // Subscribed before the handler below, so the stored state is already updated when
        // updateBottomItemsPosition reads it.
        changeBottomSheetState.observable
            .subscribe(bottomSheetState.consumer)
            .untilDestroy()

        changeBottomSheetState.observable
            .subscribe {
                when (it) {
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        // Pushing 1 moves a visible navigation fully down by its height. The
                        // animation below then skips the navigation, so it does not overwrite that
                        // offset.
                        changeBottomSheetPosition.consumer.accept(1F)
                        updateBottomItemsPosition(skipBottomNavigation = true)
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        updateBottomItemsPosition()
                    }
                }
            }
            .untilDestroy()

        // distinctUntilChanged ignores repeated taps on the already selected item, so they are
        // neither tracked nor navigated.
        bottomNavigation
            .observable
            .distinctUntilChanged()
            .doOnNext { itemId ->
                val event = getBottomNavigationEvent(itemId)
                event?.track()
            }
            .subscribe { menuItemId ->
                sendNavigationMessage(
                    when (menuItemId) {
                        R.id.menu_bn_home -> ShowHomeScreen()
                        R.id.menu_bn_knowledge_center -> ShowKnowledgeScreen()
                        R.id.menu_bn_learning_center -> ShowLearningScreen()
                        R.id.menu_bn_profile -> ShowProfileScreen()
                        else -> throw IllegalArgumentException("unknown item: $menuItemId")
                    }
                )
            }.untilDestroy()

        handleSharedMaterialId
            .observable
            .flatMapMaybe { materialId ->
                getMaterialIfAuthorized(materialId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnEvent { material: Material?, throwable: Throwable? ->
                        if (material == null || throwable != null) {
                            loadingErrorDialog.show(Unit)
                        } else {
                            sendNavigationMessage(MaterialSelected(material))
                        }
                    }
                    .onErrorComplete()
            }.subscribe()
            .untilDestroy()
    }

    private fun getMaterialIfAuthorized(materialId: Int): Maybe<Material> {
        return if (authStateStorage.isAuthorized()) {
            // Only the first emission of the refreshing stream is used.
            getMaterialWithRefreshingInteractor.execute(materialId).firstElement()
        } else {
            Maybe.empty()
        }
    }

    // расчитывает отступ, который нужно установить контейнеру с фрагментом, при данных параметрах
    // параметры по умолчанию используют текущие значения в самом ПМ
    private fun getContainerMarginState(
        bnVisible: Boolean = bottomNavigationVisible.value,
        bsStat: Int = bottomSheetState.value
    ) =
        when (bnVisible) {
            // Visible navigation: a hidden sheet leaves room for the navigation height, any other
            // state for the sheet peek height.
            true -> when (bsStat) {
                BottomSheetBehavior.STATE_HIDDEN -> resourceHelper.getDimen(R.dimen.bottom_navigation_height).toInt()
                else -> resourceHelper.getDimen(R.dimen.bottom_sheet_peek_height).toInt()
            }
            // Hidden navigation: a hidden sheet uses its own margin dimension, any other state the
            // sheet settling height.
            false -> when (bsStat) {
                BottomSheetBehavior.STATE_HIDDEN -> resourceHelper.getDimen(R.dimen.container_margin_bs_hidden).toInt()
                else -> resourceHelper.getDimen(R.dimen.bottom_sheet_settling_height).toInt()
            }
        }

    // позволяет анимировано изменить высоту шторки, смоещение контейнера с фрагментом и положение бн
    private fun updateBottomItemsPosition(skipBottomNavigation: Boolean = false) {
        // Start values are captured once here; each frame interpolates linearly between start and
        // end.
        val endVisible = bottomNavigationVisible.value
        val startContainerMargin = containerMargin.value
        val endContainerMargin = getContainerMarginState(endVisible)
        val startBottomSheetHeight = bottomSheetHeight.value
        val endBottomSheetHeight = resourceHelper
            .getDimen(
                if (endVisible) R.dimen.bottom_sheet_peek_height
                else R.dimen.bottom_sheet_settling_height
            ).toInt()
        val startBottomNavigationTranslateY = bottomNavigationTranslationY.value
        val endBottomNavigationTranslateY =
            if (endVisible) 0 else resourceHelper.getDimen(R.dimen.bottom_navigation_height).toInt()

        val animator = ValueAnimator.ofFloat(0F, 1F)
        animator.duration = BOTTOM_NAVIGATION_ANIMATION_DURATION
        animator.addUpdateListener {
            val fraction: Float = animator.animatedValue as Float
            // Example: start margin 100, end 40, fraction 0.5 gives 100 - (60 * 0.5) = 70.
            containerMargin.consumer.accept(
                startContainerMargin - ((startContainerMargin - endContainerMargin) * fraction).toInt()
            )
            bottomSheetHeight.consumer.accept(
                startBottomSheetHeight - ((startBottomSheetHeight - endBottomSheetHeight) * fraction).toInt()
            )
            // Skipped when a caller has already set the navigation offset directly.
            if (!skipBottomNavigation) {
                bottomNavigationTranslationY.consumer.accept(
                    startBottomNavigationTranslateY -
                        (startBottomNavigationTranslateY - endBottomNavigationTranslateY) * fraction
                )
            }
        }
        animator.start()
    }

    /**
     * Unknown ids return null, so nothing is tracked for them.
     */
    private fun getBottomNavigationEvent(itemId: Int): AnalyticsEvent? {
        return when (itemId) {
            R.id.menu_bn_home -> EventHomeButtonButtonClick()
            R.id.menu_bn_knowledge_center -> EventKnowledgeCenterButtonClick()
            R.id.menu_bn_learning_center -> EventLearningCenterButtonClick()
            R.id.menu_bn_profile -> EventProfileButtonClick()
            else -> null
        }
    }

    companion object {
        /**
         * Animation length in milliseconds, as ValueAnimator expects.
         */
        const val BOTTOM_NAVIGATION_ANIMATION_DURATION = 300L
    }
}
