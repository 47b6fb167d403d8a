// Stand-in for Firebase AI's response Schema (firebase-ai is not served by any registry): the
// factories the app calls, with the real parameter order, keeping what the stand-in model reads.
package com.google.firebase.ai.type

/**
 * Each factory fills one Schema with a type tag and only its own fields. obj requires every
 * property key missing from optionalProperties: keys a and b with optional b require only a.
 * enumeration is tagged STRING with its values in enum.
 */
class Schema internal constructor(
    val type: String,
    val description: String? = null,
    val nullable: Boolean = false,
    val title: String? = null,
    val properties: Map<String, Schema>? = null,
    val required: List<String>? = null,
    val items: Schema? = null,
    val minItems: Int? = null,
    val maxItems: Int? = null,
    val minimum: Double? = null,
    val maximum: Double? = null,
    val enum: List<String>? = null,
) {
    companion object {
        fun obj(
            properties: Map<String, Schema>,
            optionalProperties: List<String> = emptyList(),
            description: String? = null,
            nullable: Boolean = false,
            title: String? = null,
        ): Schema = Schema(
            "OBJECT", description, nullable, title,
            properties = properties, required = properties.keys.filterNot(optionalProperties::contains),
        )

        fun array(
            items: Schema,
            description: String? = null,
            nullable: Boolean = false,
            title: String? = null,
            minItems: Int? = null,
            maxItems: Int? = null,
        ): Schema = Schema("ARRAY", description, nullable, title, items = items, minItems = minItems, maxItems = maxItems)

        fun str(description: String? = null, nullable: Boolean = false, title: String? = null): Schema =
            Schema("STRING", description, nullable, title)

        fun numDouble(
            description: String? = null,
            nullable: Boolean = false,
            title: String? = null,
            minimum: Double? = null,
            maximum: Double? = null,
        ): Schema = Schema("NUMBER", description, nullable, title, minimum = minimum, maximum = maximum)

        fun boolean(description: String? = null, nullable: Boolean = false, title: String? = null): Schema =
            Schema("BOOLEAN", description, nullable, title)

        fun enumeration(
            values: List<String>,
            description: String? = null,
            nullable: Boolean = false,
            title: String? = null,
        ): Schema = Schema("STRING", description, nullable, title, enum = values)
    }
}
