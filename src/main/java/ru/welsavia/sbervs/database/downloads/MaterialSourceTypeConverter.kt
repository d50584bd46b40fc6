/*
 * Converts MaterialSourceType to a stored integer and back for Room, building the reverse map from
 * the forward one so the two always agree. The instance must be supplied to the database builder
 * because of @ProvidedTypeConverter.
 */
package ru.welsavia.sbervs.database.downloads

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter
import ru.welsavia.sbervs.domain.material.MaterialSourceType

@ProvidedTypeConverter
class MaterialSourceTypeConverter {
    private val materialSourceTypeToInt = hashMapOf(
        MaterialSourceType.AUDIO to TYPE_AUDIO,
        MaterialSourceType.BOOK to TYPE_BOOK,
        MaterialSourceType.VIDEO to TYPE_VIDEO,
    )

    /**
     * The three integers are distinct, so swapping keys and values loses no entry.
     */
    private val intToMaterialSourceType = materialSourceTypeToInt.entries.associateBy({ it.value }, { it.key })

    @TypeConverter
    fun fromMaterialSourceType(type: MaterialSourceType): Int {
        // A type missing from the map throws rather than being stored as some default value.
        return materialSourceTypeToInt[type]
            ?: throw IllegalStateException("MaterialSourceType is not supported by converter")
    }

    @TypeConverter
    fun toMaterialSourceType(type: Int): MaterialSourceType {
        // For example, 2 gives BOOK, while 0 or 4 throws.
        return intToMaterialSourceType[type]
            ?: throw IllegalStateException("MaterialSourceType is not supported by converter")
    }

    companion object {
        /**
         * These integers are stored in material_type, which is part of the unique index.
         * Renumbering breaks lookups of existing rows.
         */
        private const val TYPE_AUDIO = 1
        private const val TYPE_BOOK = 2
        private const val TYPE_VIDEO = 3
    }
}
