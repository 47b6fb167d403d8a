package com.dalvano.app.core.analysis.patterns

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

private const val RELATIONSHIP_TRIGGER_PREFIX = "relationship:trigger_category:"
private const val RELATIONSHIP_MATCHING_SEPARATOR = "|matching_category:"

/** Category keys never hold this character, so a relationship key splits back unambiguously. */
internal const val RELATIONSHIP_KEY_SEPARATOR = '|'

fun canonicalRelationshipCheckpointKey(triggerCategoryKey: String, matchingCategoryKey: String): String =
    "$RELATIONSHIP_TRIGGER_PREFIX$triggerCategoryKey$RELATIONSHIP_MATCHING_SEPARATOR$matchingCategoryKey"

/** Inverse of [canonicalRelationshipCheckpointKey]; IllegalArgumentException for other text. */
fun parseCanonicalRelationshipIdentity(key: String): NormalizedRelationshipIdentity {
    require(key.startsWith(RELATIONSHIP_TRIGGER_PREFIX)) { "Not a relationship key" }
    val rest = key.removePrefix(RELATIONSHIP_TRIGGER_PREFIX)
    val separator = rest.indexOf(RELATIONSHIP_MATCHING_SEPARATOR)
    require(separator >= 0) { "Relationship key has no matching category" }
    val identity = NormalizedRelationshipIdentity(
        triggerCategoryKey = rest.substring(0, separator),
        matchingCategoryKey = rest.substring(separator + RELATIONSHIP_MATCHING_SEPARATOR.length),
    )
    require(identity.canonicalCheckpointKey == key) { "Relationship key is not canonical" }
    return identity
}

fun requireNormalizedRelationshipKey(label: String, key: String) {
    require(key.isNotBlank()) { "$label key must not be blank" }
    require(key == key.trim()) { "$label key must be trimmed" }
    require(RELATIONSHIP_KEY_SEPARATOR !in key) { "$label key must not contain '$RELATIONSHIP_KEY_SEPARATOR'" }
}

/** Lowercase hex SHA-256 of the kind's storage key and the canonical key: safe in a route path. */
fun stablePatternId(kind: PatternKind, canonicalKey: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest("${kind.storageKey}\u0000$canonicalKey".toByteArray(StandardCharsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/** Replaces the text before [marker] with its display name, when [names] holds one. */
fun resolveIdentityPrefix(display: String, marker: String, names: Map<String, String>): String {
    val index = display.indexOf(marker)
    if (index < 0) return display
    val name = names[display.substring(0, index)] ?: return display
    return name + display.substring(index)
}
