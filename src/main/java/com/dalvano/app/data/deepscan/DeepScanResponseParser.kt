
/*
 * Checks the model's text replies for both Deep Scan calls and turns them into domain types, using
 * its own strict JSON reader. readDeepScanObject accepts only a single object with nothing after
 * it whose key set equals the expected shape. The two parse functions then check each field's
 * type, restrict candidate ids to the requested set and reject repeats. They return null at the
 * first mismatch, which lets the provider ask once for a repair.
 */
package com.dalvano.app.data.deepscan

import com.dalvano.app.core.analysis.deepscan.DeepScanCandidateClassification
import com.dalvano.app.core.analysis.deepscan.DeepScanClassificationSet
import com.dalvano.app.core.analysis.deepscan.DeepScanExplanation
import com.dalvano.app.core.analysis.deepscan.DeepScanFindingText

// Reads the four hex digits of a JSON \u escape; null when they are missing or malformed.
private fun String.readJsonHexCodeUnit(startIndex: Int): Int? {
    // Needs four characters from startIndex, so an escape cut off at the end of the string returns
    // null instead of indexing past the end.
    if (startIndex + 4 > length) return null
    var value = 0
    repeat(4) { offset ->
        value = value shl 4
        // Each digit shifts the earlier value four bits, so "00e9" gives 14 * 16 + 9 = 233. An
        // invalid digit returns null from the whole function.
        value += when (val char = this[startIndex + offset]) {
            in '0'..'9' -> char - '0'
            in 'a'..'f' -> char - 'a' + 10
            in 'A'..'F' -> char - 'A' + 10
            else -> return null
        }
    }
    // At most 0xFFFF, so the value always fits one UTF-16 code unit.
    return value
}

/**
 * Reads a classification reply. Null unless it is one JSON object with exactly the shape's keys,
 * each candidate named at most once and only from candidateIds.
 */
internal fun parseDeepScanClassification(text: String, candidateIds: Set<String>): DeepScanClassificationSet? {
    val root = text.readDeepScanObject(DeepScanResponseShape.CLASSIFICATION) ?: return null
    // map is inline, so each return null inside the lambda leaves parseDeepScanClassification
    // itself and discards the whole reply.
    val items = (root["classifications"] as? List<*>)?.map { item ->
        val fields = item as? Map<*, *> ?: return null
        val id = (fields["candidateId"] as? String)?.takeIf { it in candidateIds } ?: return null
        DeepScanCandidateClassification(id, fields["keep"] as? Boolean ?: return null)
    } ?: return null
    // Two items naming the same id give a distinct size of 1 against 2, so the reply is rejected.
    // An empty list, or one that leaves candidates unmentioned, still passes.
    if (items.distinctBy { it.candidateId }.size != items.size) return null
    return DeepScanClassificationSet(items)
}

/** Reads an explanation reply: non-blank title and summary, findings only for candidateIds. */
internal fun parseDeepScanExplanation(text: String, candidateIds: Set<String>): DeepScanExplanation? {
    val root = text.readDeepScanObject(DeepScanResponseShape.EXPLANATION) ?: return null
    // title and explanation are trimmed and must not be blank, while alternativeExplanation is
    // taken as written and may be blank. One blank limitation rejects the whole reply.
    val findings = (root["findings"] as? List<*>)?.map { item ->
        val fields = item as? Map<*, *> ?: return null
        DeepScanFindingText(
            candidateId = (fields["candidateId"] as? String)?.takeIf { it in candidateIds } ?: return null,
            title = fields.nonBlank("title") ?: return null,
            explanation = fields.nonBlank("explanation") ?: return null,
            alternativeExplanation = fields["alternativeExplanation"] as? String ?: return null,
            limitations = fields.strings("limitations") ?: return null,
        )
    } ?: return null
    if (findings.distinctBy { it.candidateId }.size != findings.size) return null
    return DeepScanExplanation(
        title = root.nonBlank("title") ?: return null,
        summary = root.nonBlank("summary") ?: return null,
        findings = findings,
        overallLimitations = root.strings("overallLimitations") ?: return null,
    )
}

/**
 * Compared with the reply's keys by set equality, so one extra or one missing top-level key makes
 * readDeepScanObject return null.
 */
private val DeepScanResponseShape.keys: Set<String>
    get() = when (this) {
        DeepScanResponseShape.CLASSIFICATION -> setOf("classifications")
        DeepScanResponseShape.EXPLANATION -> setOf("title", "summary", "findings", "overallLimitations")
    }

/**
 * Returns the trimmed text. A value of only spaces gives null, just like a missing or non-string
 * value.
 */
private fun Map<*, *>.nonBlank(key: String): String? = (this[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }

/**
 * A non-string or blank element makes the whole list null: ["a", " "] gives null, while [] gives
 * an empty list.
 */
private fun Map<*, *>.strings(key: String): List<String>? =
    (this[key] as? List<*>)?.map { (it as? String)?.trim()?.takeIf(String::isNotEmpty) ?: return null }

private fun String.readDeepScanObject(shape: DeepScanResponseShape): Map<*, *>? {
    val reader = JsonReader(this)
    // runCatching turns the reader's exceptions into null. A reply wrapped in a code fence fails
    // here because its first character is tried as a number.
    val value = runCatching { reader.readValue() }.getOrNull() as? Map<*, *> ?: return null
    reader.skipSpace()
    // index == length after the trailing whitespace rejects any text after the object, such as
    // "{…} done".
    return value.takeIf { reader.index == length && it.keys == shape.keys }
}

/** A strict reader of one JSON value: objects, arrays, strings, numbers, true, false, null. */
private class JsonReader(private val text: String) {
    /**
     * The read position. Each read method leaves it just past what it consumed, and
     * readDeepScanObject checks it once reading ends.
     */
    var index = 0

    fun skipSpace() {
        while (index < text.length && text[index] in " \t\r\n") index++
    }

    /**
     * Dispatch goes by the first character. Anything unrecognised falls to readNumber and fails
     * there. At the end of the text, require throws.
     */
    fun readValue(): Any? {
        skipSpace()
        require(index < text.length)
        return when (text[index]) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> readString()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> readNumber()
        }
    }

    private fun readObject(): Map<String, Any?> {
        // Steps past the opening brace; the LinkedHashMap keeps keys in reply order.
        index++
        val result = LinkedHashMap<String, Any?>()
        skipSpace()
        if (text.getOrNull(index) == '}') return result.also { index++ }
        while (true) {
            skipSpace()
            require(text.getOrNull(index) == '"')
            val key = readString()
            skipSpace()
            // index++ moves past whatever character is there, and require then rejects anything
            // but a colon.
            require(text.getOrNull(index++) == ':')
            // Duplicate keys are rejected rather than resolved last-wins, so one field cannot
            // carry two values.
            require(key !in result) { "Duplicate key" }
            result[key] = readValue()
            skipSpace()
            // getOrNull past the end gives null, which falls to the throw. A trailing comma, as in
            // {"a":1,}, fails at the next key's quote check.
            when (text.getOrNull(index++)) {
                ',' -> continue
                '}' -> return result
                else -> throw IllegalArgumentException("Malformed object")
            }
        }
    }

    private fun readArray(): List<Any?> {
        index++
        val result = mutableListOf<Any?>()
        skipSpace()
        // [1,] fails because the value after the comma starts with ']' and readNumber rejects it.
        if (text.getOrNull(index) == ']') return result.also { index++ }
        while (true) {
            result.add(readValue())
            skipSpace()
            when (text.getOrNull(index++)) {
                ',' -> continue
                ']' -> return result
                else -> throw IllegalArgumentException("Malformed array")
            }
        }
    }

    private fun readString(): String {
        index++
        val result = StringBuilder()
        while (true) {
            val char = text.getOrNull(index++) ?: throw IllegalArgumentException("Unterminated string")
            when {
                char == '"' -> return result.toString()
                // JSON forbids raw characters below the space inside strings, so they must arrive
                // escaped.
                char < ' ' -> throw IllegalArgumentException("Control character in string")
                char != '\\' -> result.append(char)
                else -> when (val escape = text.getOrNull(index++)) {
                    '"', '\\', '/' -> result.append(escape)
                    'b' -> result.append('\b')
                    'f' -> result.append('\u000C')
                    'n' -> result.append('\n')
                    'r' -> result.append('\r')
                    't' -> result.append('\t')
                    'u' -> result.append(readEscapedCodeUnits())
                    else -> throw IllegalArgumentException("Malformed escape")
                }
            }
        }
    }

    // A high surrogate must be followed by an escaped low surrogate, and a low one never stands
    // alone, so every decoded string is well-formed UTF-16.
    private fun readEscapedCodeUnits(): String {
        val unit = text.readJsonHexCodeUnit(index) ?: throw IllegalArgumentException("Malformed escape")
        index += 4
        if (unit in 0xDC00..0xDFFF) throw IllegalArgumentException("Lone low surrogate")
        if (unit !in 0xD800..0xDBFF) return unit.toChar().toString()
        // The next six characters must be a backslash, u and four hex digits; index + 2 skips the
        // backslash and u.
        require(text.startsWith("\\u", index))
        val low = text.readJsonHexCodeUnit(index + 2)?.takeIf { it in 0xDC00..0xDFFF }
            ?: throw IllegalArgumentException("Unpaired high surrogate")
        index += 6
        return charArrayOf(unit.toChar(), low.toChar()).concatToString()
    }

    private fun readNumber(): Double {
        // matchAt anchors the match at index. "-1.5e3" reads as -1500.0, and every number comes
        // back as a Double. In "01" only "0" matches, and the following '1' then fails the
        // caller's structure check.
        val match = NUMBER.matchAt(text, index) ?: throw IllegalArgumentException("Malformed value")
        index = match.range.last + 1
        return match.value.toDouble()
    }

    private fun literal(word: String, value: Any?): Any? {
        // "tru" or "nul" fail here; the following structure check rejects "trueish".
        require(text.startsWith(word, index))
        index += word.length
        return value
    }

    private companion object {
        val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
    }
}
