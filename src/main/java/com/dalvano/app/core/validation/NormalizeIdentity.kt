package com.dalvano.app.core.validation

import java.text.Normalizer
import java.util.Locale

/**
 * The persisted key of a tag, person, custom type, custom source or location: NFKC, trimmed,
 * whitespace runs collapsed to one space, lowercased without locale. "" when nothing is left.
 * Stored keys depend on it, so it must not change.
 */
fun normalizeIdentity(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFKC)
        .trim()
        .replace(WHITESPACE_RUN, " ")
        .lowercase(Locale.ROOT)

private val WHITESPACE_RUN = Regex("\\s+")
