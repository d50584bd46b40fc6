/*
 * Caches learning materials fetched from the server and keeps each user's recent-materials list,
 * stored as JSON through the DAO. Fetch methods call ServerApi on the IO scheduler, map the DTOs
 * to Material, drop MaterialUndefined entries and store the rest in an id-keyed SparseArray, which
 * getMaterial reads synchronously. The recent list lives in a BehaviorRelay: getRecentMaterials
 * loads it from the database on first use, while addRecentMaterial and updateMaterialInCache take
 * its current value, emit a changed set and persist it. Those two wait until the relay holds a
 * value, so getRecentMaterials has to run first for that to happen.
 */
package ru.welsavia.sbervs.gateway

import android.util.SparseArray
import com.jakewharton.rxrelay2.BehaviorRelay
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.ParameterizedType
import ru.welsavia.sbervs.database.recentmaterials.RecentMaterial
import ru.welsavia.sbervs.database.recentmaterials.RecentMaterialsDao
import ru.welsavia.sbervs.domain.material.FilterMode
import ru.welsavia.sbervs.domain.material.Material
import ru.welsavia.sbervs.domain.material.MaterialUndefined
import ru.welsavia.sbervs.extension.handleApiResponse
import ru.welsavia.sbervs.network.ServerApi
import ru.welsavia.sbervs.network.dto.toFilterMode
import ru.welsavia.sbervs.network.dto.toMaterial

class MaterialsGateway(
    private val recentMaterialsDao: RecentMaterialsDao,
    val moshi: Moshi,
    private val api: ServerApi
) {

    private val materialsSetData: ParameterizedType =
        Types.newParameterizedType(Set::class.java, Material::class.java)
    /**
     * Moshi builds Set values as LinkedHashSet, so the insertion order stored in JSON survives a
     * round trip; the recent list keeps its oldest entry first.
     */
    private val materialsSetAdapter: JsonAdapter<LinkedHashSet<Material>> = moshi.adapter(materialsSetData)
    private val singleMaterialAdapter: JsonAdapter<Material> = moshi.adapter(Material::class.java)

    private val materials: SparseArray<Material> = SparseArray()
    /**
     * A var, because clearCache swaps in a fresh relay; subscribers of the old relay stay on the
     * old stream.
     */
    private var recentMaterialsSet: BehaviorRelay<LinkedHashSet<Material>> = BehaviorRelay.create()

    fun getRecentMaterials(userId: Int, count: Int? = null): Observable<LinkedHashSet<Material>> = recentMaterialsSet
        .apply {
            // The database is queried only while the relay is empty; later subscribers get the
            // cached set replayed.
            if (!hasValue()) {
                recentMaterialsDao.getUserRecentMaterials(userId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { recentMaterials ->
                        materialsSetAdapter.fromJson(recentMaterials.materialsJson)!!
                    }
                    .onErrorReturn {
                        // A failed query or parse still pushes an empty set, so the relay gets a
                        // value and pending take(1) callers can proceed.
                        linkedSetOf()
                    }
                    .doOnSuccess { set ->
                        set.iterator().forEach { materials.put(it.id, it) }
                    }
                    .subscribe(recentMaterialsSet)
            }
        }
        .hide()
        .map { materials ->
            // Keep only the last [count] materials
            val limit = count ?: return@map materials
            // With 20 stored and count 5, 15 are dropped and the five newest remain; with count
            // 30, all 20 are returned unchanged.
            if (materials.size < limit) return@map materials
            LinkedHashSet(materials.drop(materials.size - limit))
        }

    fun getMaterials(
        categoryIds: String?,
        types: String?,
        projectIds: String?,
        competences: String?,
        managementLevel: String?,
        pageNumber: Int?,
        pageSize: Int?,
        filterName: String?,
        filterDescription: String?,
        filterMode: FilterMode?
    ) = api.getActivities(
        categoryIds,
        types,
        projectIds,
        competences,
        managementLevel,
        pageNumber,
        pageSize,
        filterName,
        filterDescription,
        filterMode?.toFilterMode()
    ).handleApiResponse()
        .subscribeOn(Schedulers.io())
        .map { activities ->
            activities.map { it.toMaterial() }.filter { it !is MaterialUndefined }
        }
        .doOnSuccess { list ->
            for (material in list) {
                // Filling the id cache lets getMaterial and getMaterialSource answer later without
                // a network call.
                materials.put(material.id, material)
            }
        }
        .observeOn(AndroidSchedulers.mainThread())

    fun getMaterial(id: Int) = materials.get(id)

    /**
     * Emits one item when the cached copy is used alone, and one or two items when a server fetch
     * is made.
     */
    fun getMaterialSource(id: Int, needToRefresh: Boolean = false): Observable<Material> {
        val material = materials.get(id)

        return if (needToRefresh || material == null) {
            // The endpoint answers with a list; only its first element is used.
            var source = api.getActivityById(id)
                .handleApiResponse()
                .subscribeOn(Schedulers.io())
                .map { it.first().toMaterial() }
                .toObservable()

            // With a cached copy, subscribers see it at once, then the fresh one, and a network
            // error is replaced by the cached copy instead of failing.
            if (material != null) {
                source = source
                    .onErrorReturnItem(material)
                    .startWith(material)
            }

            source
        } else {
            Observable.just(material)
        }
    }

    /**
     * The id cache changes immediately, but the recent list and database change only when the
     * returned Completable is subscribed.
     */
    fun updateMaterialInCache(material: Material, userId: Int): Completable {
        materials.put(material.id, material)

        return recentMaterialsSet
            .hide()
            .take(1)
            .flatMapCompletable { oldCache ->
                Single.fromCallable {
                    (
                        oldCache
                            .mapTo(LinkedHashSet<Material>()) {
                                // Replaces the entry with the same id in place, keeping its
                                // position; a material not already in the list is not added.
                                if (it.id == material.id) material else it
                            }
                        )
                        .also { recentMaterialsSet.accept(it) }
                }
                    .flatMapCompletable { set ->
                        recentMaterialsDao.insertOrUpdateRecentMaterials(
                            RecentMaterial(
                                userId,
                                materialsSetAdapter.toJson(set)
                            )
                        )
                            .subscribeOn(Schedulers.io())
                    }
            }
            .subscribeOn(Schedulers.io())
    }

    fun addRecentMaterial(userId: Int, material: Material) =
        recentMaterialsSet
            .hide()
            .take(1)
            .flatMapCompletable { cache ->
                Single.fromCallable {
                    // Removing before adding moves an already present equal material to the end,
                    // the newest position.
                    cache.remove(material)
                    cache.add(material)
                    // With 20 entries, adding a new one gives 21, so the first and oldest entry is
                    // removed to return to 20.
                    if (cache.size > MAX_RECENT_COUNT) {
                        cache.remove(cache.first())
                    }
                    cache.also { recentMaterialsSet.accept(it) }
                }
                    .flatMapCompletable { set ->
                        recentMaterialsDao.insertOrUpdateRecentMaterials(
                            RecentMaterial(
                                userId,
                                materialsSetAdapter.toJson(set)
                            )
                        )
                            .subscribeOn(Schedulers.io())
                    }
            }
            .subscribeOn(Schedulers.io())

    /**
     * Same mapping and caching as getMaterials, but for an explicit list of ids joined into one
     * string.
     */
    fun getSelectionMaterials(
        materialIds: List<Int>,
        pageNumber: Int,
        pageSize: Int
    ) = api.getActivities(
        materialIds.joinToString(),
        pageNumber,
        pageSize
    ).handleApiResponse()
        .subscribeOn(Schedulers.io())
        .map { activities ->
            activities.map { it.toMaterial() }.filter { it !is MaterialUndefined }
        }
        .doOnSuccess { list ->
            for (material in list) {
                materials.put(material.id, material)
            }
        }
        .observeOn(AndroidSchedulers.mainThread())

    fun materialToJson(material: Material): String = singleMaterialAdapter.toJson(material)

    fun jsonToMaterial(json: String): Material {
        // A null result from the adapter becomes an IllegalStateException; a parsed material is
        // also put into the id cache.
        val material = singleMaterialAdapter.fromJson(json) ?: throw IllegalStateException("Invalid material JSON.")
        materials.put(material.id, material)
        return material
    }

    fun clearCache() {
        materials.clear()
        // The new relay has no value, so the next getRecentMaterials call reloads from the
        // database.
        recentMaterialsSet = BehaviorRelay.create()
    }

    companion object {
        private const val MAX_RECENT_COUNT = 20
        const val ID_SEPARATOR = ","
    }
}
