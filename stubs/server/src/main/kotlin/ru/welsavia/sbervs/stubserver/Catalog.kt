// Stand-in for the app's backend: the catalogue read from stubserver/data.json and the JSON:API documents answered from it.
package ru.welsavia.sbervs.stubserver

import com.squareup.moshi.Moshi
import kotlin.math.abs

internal class BadRequest(message: String) : Exception(message)

@Suppress("UNCHECKED_CAST")
internal fun Any?.obj(): Map<String, Any?>? = this as? Map<String, Any?>

/** JSON through Moshi's built-in Map/List adapters; whole numbers come back as Long so they are written without ".0". */
internal object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()

    fun parse(text: String): Any? = normalize(adapter.fromJson(text))

    fun write(value: Any?): ByteArray = adapter.toJson(value).toByteArray(Charsets.UTF_8)

    private fun normalize(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to normalize(it.value) }
        is List<*> -> value.map { normalize(it) }
        is Double -> if (value % 1.0 == 0.0 && abs(value) < 1e15) value.toLong() else value
        else -> value
    }
}

class Catalog(serverUrl: String) {
    /** The whole data file, with {server} replaced by the server URL. */
    val data: Map<String, Any?>

    /** Names of the files served under media/ (every media/<name> the data refers to). */
    val mediaNames: Set<String>

    private val index: Map<Pair<String, String>, Map<String, Any?>>

    init {
        val text = Catalog::class.java.getResourceAsStream("/stubserver/data.json")!!
            .use { it.readBytes().toString(Charsets.UTF_8) }
        mediaNames = Regex("\\{server}media/([^\"?#]+)").findAll(text).map { it.groupValues[1] }.toSet()
        data = Json.parse(text.replace("{server}", serverUrl)).obj()!!
        index = listOf("projects", "categories", "program_streams", "entities", "activities")
            .flatMap { resources(it) }
            .associateBy { it["type"].toString() to it["id"].toString() }
    }

    fun resources(key: String): List<Map<String, Any?>> = (data[key] as? List<*>).orEmpty().mapNotNull { it.obj() }

    fun find(type: String, id: String): Map<String, Any?>? = index[type to id]

    fun user(): Map<String, Any?> = mapOf("data" to data["user"])

    fun projects(query: Map<String, String>) = listDocument(page(resources("projects"), query))

    fun programStreams(query: Map<String, String>) = listDocument(page(resources("program_streams"), query))

    fun categories(query: Map<String, String>): Map<String, Any?> {
        val parent = query["filter[parent_id]"]?.trim().orEmpty()
        val all = resources("categories")
        return listDocument(page(if (parent.isEmpty()) all else all.filter { linkedIds(it, "parent") == listOf(parent) }, query))
    }

    /** activities/: by ids (in the order asked), entity type, categories, projects, then name/description text, then paging. */
    fun activities(query: Map<String, String>): Map<String, Any?> {
        var list = resources("activities")
        query["filter[activity_id]"]?.let { ids ->
            val byId = list.associateBy { it["id"].toString() }
            list = split(ids).distinct().mapNotNull { byId[it] }
        }
        val types = split(query["filter[type]"])
        if (types.isNotEmpty()) list = list.filter { entityType(it) in types }
        for ((param, relationship) in RELATIONSHIP_FILTERS) {
            val wanted = split(query[param])
            if (wanted.isNotEmpty()) list = list.filter { activity -> linkedIds(activity, relationship).any { it in wanted } }
        }
        val texts = TEXT_FILTERS.mapNotNull { (param, attribute) ->
            query[param]?.trim()?.takeIf { it.isNotEmpty() }?.let { it.lowercase() to attribute }
        }
        if (texts.isNotEmpty()) {
            val all = query["filter_mode"].equals("and", ignoreCase = true)
            list = list.filter { activity ->
                val found = texts.map { (text, attribute) -> plainText(activity, attribute).contains(text) }
                if (all) found.all { it } else found.any { it }
            }
        }
        return listDocument(page(list, query))
    }

    fun entityType(activity: Map<String, Any?>): String? = linkage(activity, "activity_entity").firstOrNull()?.get("type")?.toString()

    fun title(type: String, id: String): String? = find(type, id)?.get("attributes").obj()?.get("name")?.toString()

    /** A list document: the page in data, and every resource its relationships point to in included (the app looks only there). */
    private fun listDocument(items: List<Map<String, Any?>>): Map<String, Any?> {
        val included = LinkedHashMap<Pair<String, String>, Map<String, Any?>>()
        for (item in items) {
            for (relationship in item["relationships"].obj().orEmpty().keys) {
                for (link in linkage(item, relationship)) {
                    val key = link["type"].toString() to link["id"].toString()
                    index[key]?.let { included.putIfAbsent(key, it) }
                }
            }
        }
        return if (included.isEmpty()) mapOf("data" to items) else mapOf("data" to items, "included" to included.values.toList())
    }

    private fun linkage(resource: Map<String, Any?>, relationship: String): List<Map<String, Any?>> =
        when (val linked = resource["relationships"].obj()?.get(relationship).obj()?.get("data")) {
            is List<*> -> linked.mapNotNull { it.obj() }
            is Map<*, *> -> listOfNotNull(linked.obj())
            else -> emptyList()
        }

    private fun linkedIds(resource: Map<String, Any?>, relationship: String) = linkage(resource, relationship).map { it["id"].toString() }

    private fun plainText(resource: Map<String, Any?>, attribute: String) =
        resource["attributes"].obj()?.get(attribute)?.toString().orEmpty().replace(Regex("<[^>]*>"), " ").lowercase()

    private fun split(value: String?): List<String> = value.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** page[number] from 1, page[size] 10 by default; no paging parameter at all gives everything; past the end gives []. */
    private fun <T> page(items: List<T>, query: Map<String, String>): List<T> {
        if (query["page[number]"] == null && query["page[size]"] == null) return items
        val number = (query["page[number]"] ?: "1").trim().toIntOrNull()
        val size = (query["page[size]"] ?: "10").trim().toIntOrNull()
        if (number == null || size == null || number < 1 || size < 1) throw BadRequest("page[number] and page[size] must be positive integers")
        val from = (number - 1).toLong() * size
        if (from >= items.size) return emptyList()
        return items.subList(from.toInt(), minOf(items.size.toLong(), from + size).toInt())
    }

    private companion object {
        val RELATIONSHIP_FILTERS = listOf(
            "filter[category]" to "categories",
            "filter[education_project]" to "education_project",
            "filter[competence]" to "competences",
            "filter[management_level]" to "management_levels"
        )
        val TEXT_FILTERS = listOf("filter[name]" to "name", "filter[description]" to "description")
    }
}
