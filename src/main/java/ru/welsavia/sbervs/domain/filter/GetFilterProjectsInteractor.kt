/*
 * Fetches the projects, takes the first temporary project-tag selection, flags each project as
 * selected or not, and returns the flagged list after passing it through applyCrutch.
 */
package ru.welsavia.sbervs.domain.filter

import io.reactivex.Single
import ru.welsavia.sbervs.domain.applyCrutch
import ru.welsavia.sbervs.gateway.FiltersGateway
import ru.welsavia.sbervs.gateway.ProjectsGateway

class GetFilterProjectsInteractor(
    private val filtersGateway: FiltersGateway,
    private val projectsGateway: ProjectsGateway
) {
    /**
     * Created once and reused by every execute call.
     */
    private val crutch = CrutchForExcludeOfTags()

    fun execute(): Single<List<Pair<Boolean, FilterTag>>> =
        projectsGateway.getProjects()
            .flatMap { projectsList ->
                filtersGateway.tempProjectTags
                    .firstOrError()
                    .map { selectedItems ->
                        projectsList.map { tag ->
                            (selectedItems.isEmpty() || selectedItems.contains(tag) || selectedItems.any { it.id == tag.parentId }) to tag
                        }.applyCrutch(crutch)
                    }
            }
}
