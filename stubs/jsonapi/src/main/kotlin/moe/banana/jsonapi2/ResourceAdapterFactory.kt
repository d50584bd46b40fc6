// Stand-in for moshi-jsonapi 3.x (moe.banana.jsonapi2): only the members this app calls.
package moe.banana.jsonapi2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * Moshi factory for JSON:API documents: [ObjectDocument], [ArrayDocument], any [Resource] class (the
 * plain [Resource] type is read by its `type`, unknown types as the class registered as "default"),
 * [HasOne] and [HasMany]. Fields are read from `attributes` and `relationships` by their JSON name
 * and set reflectively.
 */
class ResourceAdapterFactory private constructor(
    private val types: Map<String, Class<out Resource>>,
    private val nameMapping: JsonNameMapping?
) : JsonAdapter.Factory {

    class Builder internal constructor() {
        private val types = LinkedHashMap<String, Class<out Resource>>()
        private var nameMapping: JsonNameMapping? = null

        fun setJsonNameMapping(mapping: JsonNameMapping): Builder = apply { nameMapping = mapping }

        fun add(vararg classes: Class<out Resource>): Builder = apply {
            for (cls in classes) {
                val type = requireNotNull(cls.getAnnotation(JsonApi::class.java)) { "$cls has no @JsonApi" }.type
                require(types.put(type, cls) == null) { "Type \"$type\" is registered twice" }
            }
        }

        fun build() = ResourceAdapterFactory(types, nameMapping)
    }

    private val fieldTables = ConcurrentHashMap<Class<*>, Map<String, Field>>()

    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null
        val raw = Types.getRawType(type)
        return when {
            raw == HasOne::class.java || raw == HasMany::class.java -> LinkageAdapter(raw == HasMany::class.java)
            Document::class.java.isAssignableFrom(raw) -> {
                val element = (type as? ParameterizedType)?.actualTypeArguments?.firstOrNull()
                DocumentAdapter(raw, element?.let { Types.getRawType(it) } ?: Resource::class.java, moshi)
            }
            Resource::class.java.isAssignableFrom(raw) -> ResourceAdapter(raw, moshi)
            else -> null
        }
    }

    /** JSON name -> field, over the class and its superclasses up to [Resource]. */
    private fun fields(cls: Class<*>): Map<String, Field> = fieldTables.getOrPut(cls) {
        generateSequence(cls) { it.superclass }.takeWhile { it != Resource::class.java }.toList().asReversed()
            .flatMap { it.declaredFields.asList() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .associateBy { nameMapping?.getJsonName(it) ?: it.name }
    }

    private fun readResource(declared: Class<*>, value: Any?, moshi: Moshi): Resource? {
        val json = value as? Map<*, *> ?: return null
        val cls = if (declared != Resource::class.java) declared
        else types[json["type"] as? String] ?: types["default"] ?: throw JsonDataException("Unknown type ${json["type"]}")
        val resource = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance() as Resource
        (json["type"] as? String)?.let { resource.type = it }
        json["id"]?.let { resource.id = idString(it) }
        val table = fields(cls)
        // Only attributes and relationships are read, so a resource's own meta and links are
        // dropped, unlike moshi-jsonapi, whose Resource keeps them.
        for (section in listOf("attributes", "relationships")) {
            (json[section] as? Map<*, *>)?.forEach { (name, fieldValue) ->
                val field = table[name] ?: return@forEach
                if (fieldValue == null && field.type.isPrimitive) return@forEach
                field.set(resource, moshi.adapter<Any>(field.genericType).fromJsonValue(fieldValue))
            }
        }
        return resource
    }

    private fun writeResource(writer: JsonWriter, resource: Resource?, moshi: Moshi) {
        if (resource == null) { writer.nullValue(); return }
        writer.beginObject().name("type").value(resource.type).name("id").value(runCatching { resource.id }.getOrNull())
        val (links, attributes) = fields(resource.javaClass).entries
            .partition { it.value.type == HasOne::class.java || it.value.type == HasMany::class.java }
        for ((section, entries) in listOf("attributes" to attributes, "relationships" to links)) {
            writer.name(section).beginObject()
            entries.forEach { (name, field) -> writer.name(name); moshi.adapter<Any>(field.genericType).toJson(writer, field.get(resource)) }
            writer.endObject()
        }
        writer.endObject()
    }

    private inner class ResourceAdapter(private val cls: Class<*>, private val moshi: Moshi) : JsonAdapter<Resource>() {
        override fun fromJson(reader: JsonReader): Resource? = readResource(cls, reader.readJsonValue(), moshi)
        override fun toJson(writer: JsonWriter, value: Resource?) = writeResource(writer, value, moshi)
    }

    private inner class DocumentAdapter(
        private val raw: Class<*>,
        private val element: Class<*>,
        private val moshi: Moshi
    ) : JsonAdapter<Document>() {
        override fun fromJson(reader: JsonReader): Document? {
            val json = reader.readJsonValue() as? Map<*, *> ?: return null
            val document: Document = if (ArrayDocument::class.java.isAssignableFrom(raw)) ArrayDocument<Resource>() else ObjectDocument<Resource>()
            // included first, so relationships of the primary data can be resolved against it
            (json["included"] as? List<*>)?.forEach { item ->
                readResource(Resource::class.java, item, moshi)?.let {
                    it.document = document
                    document.included[ResourceIdentifier(it.type, it.id)] = it
                }
            }
            // Only data and included are read, so top-level errors, meta, links and jsonapi are
            // dropped, unlike moshi-jsonapi, whose Document exposes them.
            val data = json["data"]
            when (document) {
                is ArrayDocument<*> -> (data as? List<*>)?.forEach { item ->
                    readResource(element, item, moshi)?.let { it.document = document; (document as ArrayDocument<Resource>).add(it) }
                }
                is ObjectDocument<*> -> (document as ObjectDocument<Resource>).data =
                    readResource(element, data, moshi)?.also { it.document = document }
            }
            return document
        }

        override fun toJson(writer: JsonWriter, value: Document?) {
            if (value == null) { writer.nullValue(); return }
            writer.beginObject().name("data")
            when (value) {
                is ArrayDocument<*> -> { writer.beginArray(); value.forEach { writeResource(writer, it as Resource?, moshi) }; writer.endArray() }
                is ObjectDocument<*> -> writeResource(writer, value.data as Resource?, moshi)
            }
            if (value.included.isNotEmpty()) {
                writer.name("included").beginArray()
                value.included.values.forEach { writeResource(writer, it, moshi) }
                writer.endArray()
            }
            writer.endObject()
        }
    }

    /** Reads and writes `{"data": {"type", "id"}}` (HasOne) or `{"data": [...]}` (HasMany). */
    private class LinkageAdapter(private val many: Boolean) : JsonAdapter<Any>() {
        override fun fromJson(reader: JsonReader): Any? {
            val json = reader.readJsonValue() as? Map<*, *> ?: return null
            val data = json["data"]
            return if (many) HasMany<Resource>((data as? List<*>).orEmpty().mapNotNull { identifier(it) })
            else HasOne<Resource>(identifier(data))
        }

        override fun toJson(writer: JsonWriter, value: Any?) {
            if (value == null) { writer.nullValue(); return }
            val serializeNulls = writer.serializeNulls
            writer.serializeNulls = true
            writer.beginObject().name("data")
            when (value) {
                is HasMany<*> -> { writer.beginArray(); value.linkage.forEach { write(writer, it) }; writer.endArray() }
                is HasOne<*> -> write(writer, value.linkage)
            }
            writer.endObject()
            writer.serializeNulls = serializeNulls
        }

        private fun write(writer: JsonWriter, id: ResourceIdentifier?) {
            if (id == null) writer.nullValue() else writer.beginObject().name("type").value(id.type).name("id").value(id.id).endObject()
        }

        private fun identifier(value: Any?): ResourceIdentifier? =
            (value as? Map<*, *>)?.let { ResourceIdentifier(it["type"] as? String, it["id"]?.let(::idString)) }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()

        /** Ids are strings; a number is taken as its decimal form. */
        private fun idString(value: Any): String =
            if (value is Double && value % 1.0 == 0.0) value.toLong().toString() else value.toString()
    }
}
