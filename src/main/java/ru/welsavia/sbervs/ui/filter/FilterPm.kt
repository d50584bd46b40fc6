/*
 * Presentation model for a filter screen. It mirrors the gateway's temporary filter (type flags,
 * project tags, category tags and whether the filter is at its default) into checkbox and state
 * controls, and writes checkbox changes back to the gateway as a TypeFilter. Apply and
 * cancel-accept call the confirm interactor with true or false, then emit backAction. The private
 * refreshingFilterType flag stops the gateway write and the incoming type stream from feeding each
 * other. Every subscription is made in onCreate and disposed with untilDestroy.
 */
package ru.welsavia.sbervs.ui.filter

import io.reactivex.Observable
import me.dmdev.rxpm.widget.checkControl
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterArticleTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterAudioTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterBookTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterCancelTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterCategoriesChooseTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterProjectsChooseTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterResetActivities
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterSelectionTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventFilterVideoTap
import ru.welsavia.sbervs.analytics.domain.analytics.EventResetTap
import ru.welsavia.sbervs.domain.filter.CheckTempFiltersConfirmedInteractor
import ru.welsavia.sbervs.domain.filter.ConfirmFilterInteractor
import ru.welsavia.sbervs.domain.filter.FilterTag
import ru.welsavia.sbervs.domain.filter.TypeFilter
import ru.welsavia.sbervs.extension.track
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.ui.ChooseFilterTags
import ru.welsavia.sbervs.ui.common.ScreenPm
import ru.welsavia.sbervs.ui.filtertags.TagsType

class FilterPm(
    private val confirmFilterInteractor: ConfirmFilterInteractor,
    private val filtersGateway: FiltersGateway,
    private val checkTempFiltersConfirmedInteractor: CheckTempFiltersConfirmedInteractor
) : ScreenPm() {

    /**
     * Every type starts checked; the values only change once the gateway or the reset pipeline at
     * the end pushes new ones.
     */
    val bookCheckBox = checkControl(true)
    val videoCheckBox = checkControl(true)
    val audioCheckBox = checkControl(true)
    val selectionCheckBox = checkControl(true)
    val articleCheckBox = checkControl(true)
    val projectTags = state(setOf<FilterTag>())
    val categoryTags = state(setOf<FilterTag>())
    val clearButtonVisibility = state(false)
    /**
     * Set to true on the first accepted apply click and not reset anywhere here, so any later
     * apply click is dropped.
     */
    private val savingProgress = state(false)

    val applyButtonClicks = action<Unit>()
    val projectsAddButtonClicks = action<Unit>()
    val categoriesAddButtonClicks = action<Unit>()

    val cancelAcceptClicks = action<Unit>()
    val cancelClicks = action<Unit>()

    val clearClicks = action<Unit>()
    val showDialog = command<Unit>()

    /**
     * True only while setTempFilterType runs. An emission of tempTypeFilter triggered
     * synchronously by that write sees true and is ignored.
     */
    private val refreshingFilterType = state(false)

    override fun onCreate() {
        super.onCreate()
        // Skip type filter updates caused by our own write to the gateway
        filtersGateway.tempTypeFilter
            .withLatestFrom(refreshingFilterType.observable.startWith(false)) { typeFilter, refreshing ->
                typeFilter to refreshing
            }
            .filter { !it.second }
            .map { it.first }
            .subscribe { typeFilter ->
                bookCheckBox.checked.consumer.accept(typeFilter.isBook)
                // Each accept makes the combineLatest below emit a TypeFilter that mixes new and
                // old flags, and that filter is written back to the gateway.
                videoCheckBox.checked.consumer.accept(typeFilter.isVideo)
                audioCheckBox.checked.consumer.accept(typeFilter.isAudio)
                selectionCheckBox.checked.consumer.accept(typeFilter.isSelection)
                articleCheckBox.checked.consumer.accept(typeFilter.isArticle)
            }
            .untilDestroy()

        filtersGateway.tempProjectTags
            .subscribe(projectTags.consumer)
            .untilDestroy()

        filtersGateway.tempCategoryTagsWithoutChilds
            .subscribe(categoryTags.consumer)
            .untilDestroy()

        // Inverted, so the clear button shows only while the filter differs from its default.
        filtersGateway.checkFilterIsDefault()
            .map { !it }
            .subscribe(clearButtonVisibility.consumer)
            .untilDestroy()

        // startWith(false) lets the first click pass before savingProgress has a value for
        // withLatestFrom.
        applyButtonClicks.observable
            .withLatestFrom(savingProgress.observable.startWith(false)) { _, saving ->
                saving
            }
            .filter { !it }
            .map { Unit }
            .doOnNext {
                savingProgress.consumer.accept(true)
                // doOnNext runs before the backAction consumer gets the value, so the filter is
                // confirmed before the screen is left.
                confirmFilterInteractor.execute(true)
            }
            .subscribe(backAction.consumer)
            .untilDestroy()

        cancelAcceptClicks.observable
            .doOnNext {
                confirmFilterInteractor.execute(false)
            }
            .subscribe(backAction.consumer)
            .untilDestroy()

        cancelClicks.observable
            .track(EventResetTap())
            .subscribe {
                // If the temporary filters are already confirmed, the screen closes at once;
                // otherwise the view is told to show a dialog.
                if (checkTempFiltersConfirmedInteractor.execute()) backAction.consumer.accept(Unit)
                else {
                    showDialog.consumer.accept(Unit)
                }
            }
            .untilDestroy()

        projectsAddButtonClicks.observable
            .track(EventFilterProjectsChooseTap())
            .subscribe {
                // The TagsType passed here picks which tag list the next screen offers.
                sendNavigationMessage(ChooseFilterTags(TagsType.PROJECTS))
            }
            .untilDestroy()

        categoriesAddButtonClicks.observable
            .track(EventFilterCategoriesChooseTap())
            .subscribe {
                sendNavigationMessage(ChooseFilterTags(TagsType.CATEGORIES))
            }
            .untilDestroy()

        clearClicks.observable
            .subscribe {
                // Nothing here updates the controls directly; they refresh only through the
                // gateway subscriptions above.
                filtersGateway.setDefault()
            }
            .untilDestroy()

        // Every backAction is tracked as a cancel tap, including the ones emitted by apply and
        // cancel-accept.
        backAction.observable
            .track(EventFilterCancelTap())
            .subscribe()
            .untilDestroy()

        // This and the next four subscriptions exist only to run track on user checkbox changes.
        bookCheckBox.checkedChanges.observable
            .track(EventFilterBookTap())
            .subscribe()
            .untilDestroy()

        videoCheckBox.checkedChanges.observable
            .track(EventFilterVideoTap())
            .subscribe()
            .untilDestroy()

        audioCheckBox.checkedChanges.observable
            .track(EventFilterAudioTap())
            .subscribe()
            .untilDestroy()

        selectionCheckBox.checkedChanges.observable
            .track(EventFilterSelectionTap())
            .subscribe()
            .untilDestroy()

        articleCheckBox.checkedChanges.observable
            .track(EventFilterArticleTap())
            .subscribe()
            .untilDestroy()

        // combineLatest emits once all five checkboxes have a value, which happens at once since
        // each starts at true. That first all-true filter is written to the gateway and then reset
        // to false.
        Observable.combineLatest(
            bookCheckBox.checked.observable,
            audioCheckBox.checked.observable,
            videoCheckBox.checked.observable,
            selectionCheckBox.checked.observable,
            articleCheckBox.checked.observable,
            { book, audio, video, selection, article ->
                TypeFilter(book, audio, video, selection, article)
            }
        )
            .doOnNext {
                // The flag has to wrap the write exactly, since it is raised before the gateway
                // call and lowered right after it.
                refreshingFilterType.consumer.accept(true)
                filtersGateway.setTempFilterType(it)
                refreshingFilterType.consumer.accept(false)
            }
            // When every type gets checked, all checkboxes are reset to unchecked
            .map { it.isAudio && it.isVideo && it.isBook && it.isSelection && it.isArticle }
            .filter { it }
            .map { false }
            .track(EventFilterResetActivities())
            .doOnNext(bookCheckBox.checked.consumer)
            .doOnNext(audioCheckBox.checked.consumer)
            .doOnNext(videoCheckBox.checked.consumer)
            .doOnNext(selectionCheckBox.checked.consumer)
            .doOnNext(articleCheckBox.checked.consumer)
            .subscribe()
            .untilDestroy()
    }
}
