/*
 * Encodes entries into the versioned archive JSON and decodes it back, refusing anything it cannot
 * trust. decode checks the document in order: JSON object, format marker, version, entries array,
 * then entry count. After that, each entry is parsed by toEntry and checked with EntryValidator,
 * and duplicate ids are rejected. The whole archive fails on the first bad entry, so no partial
 * list is ever returned.
 */
package com.dalvano.app.data.archive

import com.dalvano.app.core.model.EntryValues
import com.dalvano.app.core.model.SynchronicityEntry
import com.dalvano.app.core.model.SynchronicitySource
import com.dalvano.app.core.model.SynchronicityType
import com.dalvano.app.core.model.TimeGap
import com.dalvano.app.core.model.TimeGapCategory
import com.dalvano.app.core.validation.EntryValidationResult
import com.dalvano.app.core.validation.EntryValidator
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.time.Instant

/**
 * The archive document: {"format":"syncpoint-entries","version":1,"exportedAtEpochMs":…,"entries":[…]}.
 * Each entry carries every field, timestamps as epoch milliseconds and enums by storage key; a
 * null field is left out. At most [MAX_ENTRIES] entries are read.
 */
class EntryArchiveCodec(private val validator: EntryValidator = EntryValidator()) {
    fun encode(entries: List<SynchronicityEntry>, exportedAt: Instant): ByteArray {
        val root = JsonObject()
        root.addProperty("format", FORMAT)
        root.addProperty("version", VERSION)
        root.addProperty("exportedAtEpochMs", exportedAt.toEpochMilli())
        root.add("entries", JsonArray().apply { entries.forEach { add(it.toJson()) } })
        return Gson().toJson(root).toByteArray(Charsets.UTF_8)
    }

    fun decode(bytes: ByteArray): List<SynchronicityEntry> {
        val root = try {
            // A parse error and a JSON value that is not an object both surface as
            // RuntimeExceptions, which become InvalidArchive.
            JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
        } catch (failure: RuntimeException) {
            throw EntryArchiveException.InvalidArchive("The archive is not a JSON object", failure)
        }
        if (root.optString("format") != FORMAT) throw EntryArchiveException.UnsupportedArchive("Not an entry archive")
        // Only versions newer than VERSION are refused; the value must be a JSON primitive.
        val version = root.get("version")?.takeIf { it.isJsonPrimitive }?.asInt
            ?: throw EntryArchiveException.InvalidArchive("The archive has no version")
        if (version > VERSION) throw EntryArchiveException.UnsupportedArchive("Archive version $version is newer than $VERSION")
        val items = root.get("entries")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: throw EntryArchiveException.InvalidArchive("The archive has no entries")
        // The count is checked before any entry is parsed, so an oversized archive costs no
        // per-entry work.
        if (items.size() > MAX_ENTRIES) throw EntryArchiveException.EntryLimitExceeded(MAX_ENTRIES)
        val entries = items.map { item ->
            val entry = try {
                item.asJsonObject.toEntry()
            } catch (failure: RuntimeException) {
                throw EntryArchiveException.InvalidArchive("An entry is malformed", failure)
            }
            // The entry must pass validation and come back unchanged. An entry the validator would
            // accept only after altering a value is rejected, so stored entries keep exactly the
            // archived values.
            val valid = validator.validate(entry.toValues())
            if (valid !is EntryValidationResult.Valid || valid.values != entry.toValues()) {
                throw EntryArchiveException.InvalidArchive("Entry ${entry.id} is not valid")
            }
            entry
        }
        // Ids are compared after all entries are valid; ids a, b, a give 2 distinct ids against 3
        // entries and fail.
        if (entries.distinctBy { it.id }.size != entries.size) throw EntryArchiveException.InvalidArchive("Duplicate entry ids")
        return entries
    }

    /**
     * addProperty stores a null value as JsonNull, and a default Gson omits nulls when printing,
     * which is how null fields are left out.
     */
    private fun SynchronicityEntry.toJson() = JsonObject().apply {
        addProperty("id", id)
        addProperty("eventAtEpochMs", eventAt.toEpochMilli())
        addProperty("eventZoneId", eventZoneId)
        addProperty("createdAtEpochMs", createdAt.toEpochMilli())
        addProperty("modifiedAtEpochMs", modifiedAt.toEpochMilli())
        addProperty("triggerEvent", triggerEvent)
        addProperty("matchingEvent", matchingEvent)
        add("timeGap", JsonObject().apply {
            addProperty("category", timeGap.category.storageKey)
            addProperty("customMs", timeGap.customDuration?.toMillis())
        })
        addProperty("type", type.storageKey)
        addProperty("matchingType", matchingType.storageKey)
        addProperty("triggerCustomType", triggerCustomType)
        addProperty("matchingCustomType", matchingCustomType)
        addProperty("source", source.storageKey)
        addProperty("customSource", customSource)
        addProperty("significance", significance)
        addProperty("notes", notes)
        addProperty("location", location)
        add("tags", JsonArray().apply { tags.forEach(::add) })
        add("people", JsonArray().apply { people.forEach(::add) })
    }

    // Any missing required field or wrong JSON type throws, which decode reports as InvalidArchive.
    private fun JsonObject.toEntry(): SynchronicityEntry {
        // A missing timeGap yields null here, and dereferencing it throws a RuntimeException that
        // decode reports as InvalidArchive.
        val gap = get("timeGap").asJsonObject
        return SynchronicityEntry(
            id = string("id"),
            eventAt = Instant.ofEpochMilli(get("eventAtEpochMs").asLong),
            eventZoneId = string("eventZoneId"),
            createdAt = Instant.ofEpochMilli(get("createdAtEpochMs").asLong),
            modifiedAt = Instant.ofEpochMilli(get("modifiedAtEpochMs").asLong),
            triggerEvent = string("triggerEvent"),
            matchingEvent = string("matchingEvent"),
            type = key(SynchronicityType.entries, string("type")) { it.storageKey },
            matchingType = key(SynchronicityType.entries, string("matchingType")) { it.storageKey },
            triggerCustomType = optString("triggerCustomType"),
            matchingCustomType = optString("matchingCustomType"),
            timeGap = TimeGap(
                key(TimeGapCategory.entries, gap.string("category")) { it.storageKey },
                gap.get("customMs")?.takeUnless { it.isJsonNull }?.asLong?.let(Duration::ofMillis)
            ),
            source = key(SynchronicitySource.entries, string("source")) { it.storageKey },
            customSource = optString("customSource"),
            significance = get("significance").asInt,
            notes = optString("notes"),
            location = optString("location"),
            tags = get("tags").asJsonArray.map(JsonElement::getAsString),
            people = get("people").asJsonArray.map(JsonElement::getAsString)
        )
    }

    /**
     * An absent field and an explicit JSON null both count as missing.
     */
    private fun JsonObject.string(name: String): String = optString(name) ?: throw IllegalArgumentException("$name is missing")

    /**
     * require rejects a non-string value such as a number, which asString would otherwise turn
     * into text.
     */
    private fun JsonObject.optString(name: String): String? =
        get(name)?.takeUnless { it.isJsonNull }?.also { require(it.isJsonPrimitive && it.asJsonPrimitive.isString) }?.asString

    /**
     * A linear search over the enum entries; an unknown storage key throws, so an archive from a
     * newer enum set fails as malformed.
     */
    private fun <E> key(values: List<E>, key: String, storageKey: (E) -> String): E =
        values.firstOrNull { storageKey(it) == key } ?: throw IllegalArgumentException("Unknown key $key")

    /**
     * Leaves out id, createdAt and modifiedAt, so the validator checks only these values and never
     * the timestamps or the id.
     */
    private fun SynchronicityEntry.toValues() = EntryValues(
        eventAt, eventZoneId, triggerEvent, matchingEvent, type, matchingType, triggerCustomType, matchingCustomType,
        timeGap, source, customSource, significance, notes, location, tags, people
    )

    companion object {
        const val FORMAT = "syncpoint-entries"
        const val VERSION = 1
        const val MAX_ENTRIES = 10_000
        // 16 MiB, or 16,777,216 bytes, is enforced by the manager while reading, not by decode.
        const val MAX_BYTES = 16L * 1024 * 1024
    }
}
