/*
 * Converts between JSON objects and instances of one parent type, choosing the concrete child
 * class from a string label stored under typeKey. Child classes must be registered with
 * addChildType before Moshi asks this factory for an adapter, because create builds its label and
 * class lookup tables once from the registrations present at that moment. On read, the label is
 * taken out of the parsed object and the rest goes to that child's own adapter. On write, the
 * child's adapter produces a map, the label is added to it, and the map is written.
 */
package ru.welsavia.sbervs

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import java.lang.reflect.Type

class UniversalTypeJsonAdapterFactory(
        private val typeKey: String,
        private val parentType: Class<*>
) : JsonAdapter.Factory {

    /**
     * Maps each registered child class to its label, which is its simple name, so a class Foo is
     * written with typeKey set to "Foo".
     */
    private val classToType: HashMap<Class<*>, String> = HashMap()

    fun addChildType(childType: Class<*>) {
        // Accepts only classes that extend or implement parentType.
        if (!parentType.isAssignableFrom(childType))
            throw IllegalArgumentException("$childType doesn't extend $parentType")

        classToType[childType] = childType.simpleName
    }

    override fun create(type: Type, annotations: MutableSet<out Annotation>, moshi: Moshi): JsonAdapter<*>? {
        // Returning null lets Moshi try other factories. This happens for annotated requests and
        // for any raw type other than parentType itself, including the child classes, so the
        // moshi.adapter call below does not come back into this factory.
        if (annotations.isNotEmpty() || Types.getRawType(type) != parentType) return null

        // One adapter per child type, reachable both by its label and by its class
        val labelsToAdapters = LinkedHashMap<String, JsonAdapter<Any>>(classToType.size)
        val classToAdapter = LinkedHashMap<Class<*>, JsonAdapter<Any>>(classToType.size)
        for ((subtype, label) in classToType) {
            // annotations is known to be empty here, so each child gets its plain adapter.
            val adapter = moshi.adapter<Any>(subtype, annotations)
            labelsToAdapters[label] = adapter
            classToAdapter[subtype] = adapter
        }
        // Writes the labelled map that toJson builds.
        val mapAdapter = moshi.adapter<Map<String, Any>>(
                Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        Any::class.java
                )
        )

        // nullSafe handles JSON null in both directions, so RuntimeJsonAdapter only sees non-null
        // values.
        return RuntimeJsonAdapter(typeKey, labelsToAdapters, classToAdapter, classToType, mapAdapter).nullSafe()
    }

    private class RuntimeJsonAdapter(
            private val typeKey: String,
            private val labelsToAdapters: Map<String, JsonAdapter<Any>>,
            private val classToAdapter: Map<Class<*>, JsonAdapter<Any>>,
            private val classToType: Map<Class<*>, String>,
            private val mapAdapter: JsonAdapter<Map<String, Any>>
    ) : JsonAdapter<Any>() {
        @Throws(IOException::class)
        override fun fromJson(reader: JsonReader): Any? {
            // The whole value is read into a tree first so the label can be found wherever it
            // appears among the fields.
            val jsonValue = reader.readJsonValue()
            if (jsonValue !is Map<*, *>) throw JsonDataException("JSON object required but had a value of " + jsonValue + " of type " + jsonValue!!.javaClass)

            val map = jsonValue as MutableMap<String, Any?>
            // The label is removed so the child adapter never sees the typeKey field.
            val label = map.remove(typeKey) ?: throw JsonDataException("Missing type for $typeKey")
            if (label !is String) throw JsonDataException("Value for $typeKey must be a string but was " + label.javaClass)

            val adapter = labelsToAdapters[label] ?: throw JsonDataException("Child type $label not supported. Use addChildType factory method.")

            return adapter.fromJsonValue(map)
        }

        @Throws(IOException::class)
        override fun toJson(writer: JsonWriter, value: Any?) {
            val child = value!!
            // Lookup uses the exact runtime class, so a subclass of a registered child is not
            // matched.
            val subtype = child.javaClass

            val adapter = classToAdapter[subtype] ?: throw JsonDataException("Child type $subtype not registered")

            // The cast expects the child adapter to produce a JSON object.
            val map = adapter.toJsonValue(child) as MutableMap<String, Any>
            val label = classToType[subtype]!!

            // put returns the old value, so a child that already has a typeKey property fails
            // instead of being overwritten.
            if (map.put(typeKey, label) != null) throw JsonDataException("Type field $typeKey already defined")
            mapAdapter.toJson(writer, map)
        }
    }
}
