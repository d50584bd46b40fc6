// Stand-in for moshi-jsonapi 3.x (moe.banana.jsonapi2): only the members this app calls.
package moe.banana.jsonapi2

import java.lang.reflect.Field

/** Names the JSON:API `type` a [Resource] class is read from and written as. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonApi(val type: String)

/** Gives the JSON name of a resource field (attributes and relationships share one table). */
interface JsonNameMapping {
    fun getJsonName(field: Field): String
}

/** The (type, id) pair that links resources. */
data class ResourceIdentifier(val type: String?, val id: String?)

/** Base of every resource: `type` defaults to the class's @JsonApi type; `document` is the one it was read from. */
abstract class Resource {
    lateinit var id: String
    var type: String? = javaClass.getAnnotation(JsonApi::class.java)?.type
    lateinit var document: Document
}

/** A to-one relationship; [get] resolves it against the document's `included` only. */
class HasOne<T : Resource>(val linkage: ResourceIdentifier?) {
    @Suppress("UNCHECKED_CAST")
    fun get(document: Document): T? = linkage?.let { document.find(it) as T? }
}

/** A to-many relationship; targets missing from `included` come back as null elements. */
class HasMany<T : Resource>(val linkage: List<ResourceIdentifier>) {
    @Suppress("UNCHECKED_CAST")
    fun get(document: Document): List<T?> = linkage.map { document.find(it) as T? }
}

/** A top-level document; only its `included` resources are searched by [find]. */
abstract class Document {
    internal val included = LinkedHashMap<ResourceIdentifier, Resource>()

    fun find(identifier: ResourceIdentifier): Resource? = included[identifier]
}

/** A document whose `data` is one resource (or null). */
class ObjectDocument<T> : Document() {
    internal var data: T? = null

    @Suppress("UNCHECKED_CAST")
    fun get(): T = data as T
}

/** A document whose `data` is an array; it is the list of those resources. */
class ArrayDocument<T> internal constructor(items: MutableList<T> = ArrayList()) : Document(), MutableList<T> by items
