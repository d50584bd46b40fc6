/*
 * Declares the Retrofit endpoints the app calls, each path resolved against the client's base URL
 * and each reply wrapped in an RxJava Single. Replies are parsed as JSON:API ObjectDocument or
 * ArrayDocument of the dto types. Because every result is a Response, a non-2xx status arrives as
 * a Response whose isSuccessful is false, not as an error in the Single. Paging and filters use
 * the page[...] and filter[...] query keys.
 */
package ru.welsavia.sbervs.network

import io.reactivex.Single
import moe.banana.jsonapi2.ArrayDocument
import moe.banana.jsonapi2.ObjectDocument
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url
import ru.welsavia.sbervs.network.dto.Activity
import ru.welsavia.sbervs.network.dto.Competence
import ru.welsavia.sbervs.network.dto.EducationCategory
import ru.welsavia.sbervs.network.dto.FilterMode
import ru.welsavia.sbervs.network.dto.ManagementLevel
import ru.welsavia.sbervs.network.dto.ProgramStream
import ru.welsavia.sbervs.network.dto.Project
import ru.welsavia.sbervs.network.dto.SegmentItemBanner
import ru.welsavia.sbervs.network.dto.User
import ru.welsavia.sbervs.network.dto.statement.Statement

interface ServerApi {
    @GET("user/")
    fun getUser(): Single<Response<ObjectDocument<User>>>

    /**
     * Both paging values are nullable; null leaves that page key out of the query entirely.
     */
    @GET("education/projects/")
    fun getProjects(
            @Query("page[number]") pageNumber: Int?,
            @Query("page[size]") pageSize: Int?
    ): Single<Response<ArrayDocument<Project>>>

    /**
     * A null parentId sends no filter[parent_id] at all, and the same holds for management levels
     * and categories below.
     */
    @GET("competences/")
    fun getCompetences(
            @Query("filter[parent_id]") parentId: Int?,
            @Query("page[number]") pageNumber: Int?,
            @Query("page[size]") pageSize: Int?
    ): Single<Response<ArrayDocument<Competence>>>

    @GET("management_levels/")
    fun getManagementLevels(
            @Query("filter[parent_id]") parentId: Int?,
            @Query("page[number]") pageNumber: Int?,
            @Query("page[size]") pageSize: Int?
    ): Single<Response<ArrayDocument<ManagementLevel>>>

    @GET("programs/streams/")
    fun getProgramStreams(
            @Query("page[number]") pageNumber: Int?,
            @Query("page[size]") pageSize: Int?
    ): Single<Response<ArrayDocument<ProgramStream>>>

    @GET("categories/")
    fun getEducationCategories(
            @Query("filter[parent_id]") parentId: Int?,
            @Query("page[number]") pageNumber: Int?,
            @Query("page[size]") pageSize: Int?
    ): Single<Response<ArrayDocument<EducationCategory>>>

    /**
     * segmentId is substituted into the path and URL-encoded as a path segment; unlike the query
     * values it cannot be null.
     */
    @GET("segments/{segment_id}/items/")
    fun getSegmentItemBanners(
            @Path("segment_id") segmentId: String,
            @Query("page[number]") pageNumber: Int?,
            @Query("page[size]") pageSize: Int?
    ): Single<Response<ArrayDocument<SegmentItemBanner>>>

    /**
     * A null filter or paging value is left out of the request; an empty string is sent as
     * empty.
     */
    @GET("activities/")
    fun getActivities(
            @Query("filter[category]") categoryIds: String?,
            @Query("filter[type]") types: String?,
            @Query("filter[education_project]") projectIds: String?,
            @Query("filter[competence]") competence: String?,

            @Query("filter[management_level]") managementLevel: String?,
            @Query("page[number]") pageNumber: Int?,
            @Query("page[size]") pageSize: Int?,
            @Query("filter[name]") filterName: String?,
            @Query("filter[description]") filterDescription: String?,
            @Query("filter_mode") filterMode: FilterMode?
    ): Single<Response<ArrayDocument<Activity>>>

    /**
     * Uses the same activities/ endpoint as both getActivities overloads, with one required id in
     * filter[activity_id]; the reply is still an ArrayDocument.
     */
    @GET("activities/")
    fun getActivityById(
            @Query("filter[activity_id]") materialId: Int
    ): Single<Response<ArrayDocument<Activity>>>

    /**
     * Overload taking the ids as a single string with non-null paging, so all three query keys are
     * always sent.
     */
    @GET("activities/")
    fun getActivities(
            @Query("filter[activity_id]") materialIds: String,
            @Query("page[number]") pageNumber: Int,
            @Query("page[size]") pageSize: Int
    ): Single<Response<ArrayDocument<Activity>>>

    @HEAD
    fun getFileHead(@Url path: String): Single<Response<Void>>

    /**
     * The list is serialized as the request body, and the reply is read as a list of strings.
     */
    @POST("xapi/statements/")
    fun sendStatements(@Body statements: List<Statement>): Single<Response<List<String>>>
}
