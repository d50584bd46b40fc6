/*
 * Drives a screen for picking category or project filter tags, where tagType picks both the data
 * source and the gateway slot that receives the result. Tags load into the filters state as an
 * insertion-ordered map keyed by tag id. Taps and select-all flip isChecked on the ItemFilterTag
 * objects inside that map and then re-emit the same map. selectedAllState is derived from each
 * emission. Accept either goes back, shows a dialog, or saves the checked tags and goes back.
 */
package ru.welsavia.sbervs.ui.filtertags

import io.reactivex.Single
import me.dmdev.rxpm.PresentationModel
import ru.welsavia.sbervs.R
import ru.welsavia.sbervs.domain.filter.FilterTag
import ru.welsavia.sbervs.domain.filter.GetFilterCategoriesInteractor
import ru.welsavia.sbervs.domain.filter.GetFilterProjectsInteractor
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.network.ReloadHelper
import ru.welsavia.sbervs.ui.common.LoaderScreenPm
import timber.log.Timber

class FilterTagsPm(
    private val tagType: TagsType,
    private val filtersGateway: FiltersGateway,
    getFilterCategoriesInteractor: GetFilterCategoriesInteractor,
    getFilterProjectsInteractor: GetFilterProjectsInteractor,
    private val reloadHelper: ReloadHelper
) : LoaderScreenPm() {

    val selectAll = Action<Unit>()
    val selectedAllState = State(false)
    val accept = Action<Unit>()
    val itemSelected = Action<ItemFilterTag>()
    val showInformationDialog = Command<Unit>()

    /**
     * Assigned once in init. loadTags subscribes to it on create and again on every repeat.
     */
    private val selectedTagsObservable: Single<List<Pair<Boolean, FilterTag>>>

    val filters = State(linkedMapOf<Int, ItemFilterTag>())

    val title = State(
        when (tagType) {
            TagsType.CATEGORIES -> R.string.screen_filter_categories
            TagsType.PROJECTS -> R.string.screen_filter_projects
        }
    )

    /**
     * Only the accept chain calls this, and it passes an empty set when every tag is checked.
     */
    private fun setSelectedTags(tags: Set<FilterTag>) {
        when (tagType) {
            TagsType.CATEGORIES -> filtersGateway.setTempCategoryTags(tags)
            TagsType.PROJECTS -> filtersGateway.setTempProjectTags(tags)
        }
    }

    /**
     * Each root (null parentId) is placed, in input order, ahead of its direct children. Any item
     * whose parentId is not the id of a root is dropped. Example: [C(id 3, root), B(id 2, parent
     * 1), A(id 1, root)] becomes [C, A, B].
     */
    private fun sortWithParent(items: Collection<Pair<Boolean, FilterTag>>): List<Pair<Boolean, FilterTag>> {
        val result = mutableListOf<Pair<Boolean, FilterTag>>()
        items.filter {
            it.second.parentId == null
        }.forEach { parent ->
            result.add(parent)
            result.addAll(items.filter {
                it.second.parentId == parent.second.id
            })
        }
        return result
    }

    init {
        selectedTagsObservable = when (tagType) {
            TagsType.CATEGORIES -> getFilterCategoriesInteractor.execute()
            TagsType.PROJECTS -> getFilterProjectsInteractor.execute()
        }.map { sortWithParent(it) }
    }

    override fun onCreate() {
        super.onCreate()

        loadTags()

        // Toggling a root copies the emitted item's isChecked onto all of its children. Toggling a
        // child recomputes its root's flag from the root's children.
        itemSelected.observable
            .map { item ->
                val items = filters.value
                items[item.filterTag.id]?.let { updatedItem ->
                    updatedItem.isChecked = !updatedItem.isChecked
                }
                if (item.filterTag.parentId == null) {
                    items.filter { it.value.filterTag.parentId == item.filterTag.id }
                        .forEach { changedItem ->
                            changedItem.value.run {
                                isChecked = item.isChecked
                            }
                        }
                } else {
                    // проверить что выбраны все под корневой и выставить ему соответствующий Item
                    items[item.filterTag.parentId ?: -1]
                        ?.let { rootItem ->
                            val children = items.filter { it.value.filterTag.parentId == item.filterTag.parentId }
                            // With two of three siblings checked, this is false and the root ends
                            // up unchecked.
                            val parentMakeChecked = children.all { it.value.isChecked }
                            rootItem.isChecked = parentMakeChecked
                        }
                }
                // The mutated map is the same instance, pushed back so that subscribers see the
                // change.
                items
            }
            .subscribe(filters.consumer)
            .untilDestroy()

        selectAll.observable
            .map {
                val items = filters.value
                // Every item gets the opposite of the current select-all flag: all checked clears
                // them all, and anything less checks them all.
                items.forEach { item ->
                    item.value.isChecked = !selectedAllState.value
                }
                items
            }
            .subscribe(filters.consumer)
            .untilDestroy()

        // An empty map yields false, so select-all is never on when there are no tags.
        filters.observable
            .map { items ->
                items.isNotEmpty() && items.all { item -> item.value.isChecked }
            }
            .subscribe(selectedAllState.consumer)
            .untilDestroy()

        // The three accept branches exclude each other: an empty list goes back, tags with none
        // checked show the dialog, and any checked tag saves and goes back.
        accept.observable
            .filter {
                filters.value.size == 0
            }
            .map { }
            .subscribe(backAction.consumer)
            .untilDestroy()

        accept.observable
            .filter {
                filters.value.size > 0 && filters.value.values
                    .none { it.isChecked }
            }
            .subscribe(showInformationDialog.consumer)
            .untilDestroy()

        accept.observable
            .filter {
                filters.value.values.any { it.isChecked }
            }
            .map {
                when {
                    // When everything is checked, an empty set is stored instead of the full tag
                    // list.
                    selectedAllState.value -> mutableSetOf<FilterTag>()
                    else -> filters.value.filter { it.value.isChecked }
                        .mapTo(mutableSetOf()) { it.value.filterTag }
                }
            }
            .doOnNext { setSelectedTags(it) }
            .map { }
            .subscribe(backAction.consumer)
            .untilDestroy()

        errorMessageState.observable
            .subscribe { (fullScreen, _) ->
                if (fullScreen.not()) {
                    reloadHelper.dispose()
                }
            }
            .untilDestroy()

        repeat.observable.subscribe {
            loadTags()
        }.untilDestroy()
    }

    private fun loadTags() {
        // Loading is switched off only on success; an error is just logged here.
        loadingVisibility.consumer.accept(true)
        selectedTagsObservable
            .map { items ->
                linkedMapOf<Int, ItemFilterTag>().apply {
                    items.forEach { tag ->
                        put(tag.second.id, ItemFilterTag(tag.second, tag.first))
                    }
                }
            }
            .handleError()
            .subscribe({
                loadingVisibility.consumer.accept(false)
                filters.consumer.accept(it)
            }, { Timber.e(it) })
            .untilDestroy()
    }
}
