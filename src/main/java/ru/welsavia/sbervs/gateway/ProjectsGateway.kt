/*
 * Loads education projects from ServerApi and turns each resource into a FilterTag. The resource
 * id is a string parsed with toInt, so a non-numeric id fails the Single with
 * NumberFormatException.
 */
package ru.welsavia.sbervs.gateway

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import ru.welsavia.sbervs.domain.filter.FilterTag
import ru.welsavia.sbervs.extension.handleApiResponse
import ru.welsavia.sbervs.network.ServerApi

class ProjectsGateway(private val api: ServerApi) {

    /**
     * Loads a single page of up to 200 projects, as the categories are loaded.
     */
    fun getProjects(): Single<List<FilterTag>> =
        api.getProjects(PAGE_NUMBER, PAGE_SIZE)
            .handleApiResponse()
            .subscribeOn(Schedulers.io())
            .map { document -> document.map { FilterTag(id = it.id.toInt(), name = it.name) } }
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Paging is fixed at page 1 with 200 items, so any projects beyond the 200th are never
     * returned by getProjects.
     */
    companion object {
        private const val PAGE_NUMBER = 1
        private const val PAGE_SIZE = 200
    }
}
