// Stand-in for Firebase AI's GenerativeModel. The Gemini service behind it is not rebuilt:
// generateContent answers from its input alone, with no network. With a JSON response schema it
// writes JSON that the schema accepts, walking it: every object property, array lengths within
// minItems..maxItems, enumeration values (and the values the system instruction lists for a string
// field, written "field:Type" with "Type=A|B|C") chosen by a hash of the prompt, other strings
// taken from words of the entries' texts (the string values, ids aside, of the JSON inside
// journal_data), numbers within their bounds. It keeps two rules the instruction may state: a value
// that "needs" a field is left out when the data lack that field, and "F must be empty unless K is
// V; then it is one exact whole Latin-script word found in both A and B" gives K=V and a word that
// A and B share, or else an empty F and no V. Without a schema it answers text made from the same
// words.
package com.google.firebase.ai

import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.Schema
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

class GenerativeModel internal constructor(
    val modelName: String,
    private val generationConfig: GenerationConfig?,
    private val systemInstruction: Content?,
) {
    suspend fun generateContent(prompt: String): GenerateContentResponse {
        val answer = Answer(prompt, systemInstruction?.parts?.joinToString("\n").orEmpty())
        val schema = generationConfig?.responseSchema
        val text = if (schema != null && generationConfig?.responseMimeType == "application/json") {
            buildString { answer.write(schema, "", this) }
        } else {
            answer.words(12)
        }
        return GenerateContentResponse(text)
    }

    private class Answer(prompt: String, instruction: String) {
        private val seed = prompt.hashCode().toLong()
        private val data = runCatching {
            JsonParser.parseString(prompt.substringAfter("<journal_data>").substringBefore("</journal_data>")) as JsonObject
        }.getOrNull()
        private val promptWords = Regex("\\p{L}+").findAll(data?.let { texts(it, "") } ?: prompt).map { it.value }.toList()
            .ifEmpty { listOf(prompt.trim().ifEmpty { "text" }) }
        private val listedValues: Map<String, List<String>> = run {
            val types = Regex("(\\w+)=(\\w+(?:\\|\\w+)+)").findAll(instruction)
                .associate { it.groupValues[1] to it.groupValues[2].split('|') }
            Regex("([\\w\\[\\].,]+):(\\w+)").findAll(instruction).flatMap { match ->
                val values = types[match.groupValues[2]] ?: emptyList()
                match.groupValues[1].split(',').filter { values.isNotEmpty() }.map { it to values }
            }.toMap()
        }
        private var draws = 0
        private val focusRule = Regex(
            "(\\w+) must be empty unless (\\w+) is (\\w+); then it is one exact whole Latin-script word found in both (\\w+) and (\\w+)"
        ).find(instruction)?.groupValues.orEmpty()
        private val shared = if (focusRule.isEmpty()) emptyList() else (latinWords(focusRule[4]) intersect latinWords(focusRule[5])).toList()
        private val unsupported = Regex("(\\w+) needs (\\w+)").findAll(instruction)
            .filter { fieldText(it.groupValues[2]).isBlank() }
            .map { it.groupValues[1] }.toSet() + listOfNotNull(focusRule.getOrNull(3)?.takeIf { shared.isEmpty() })
        private val fixed: Map<String, String> = when {
            focusRule.isEmpty() -> emptyMap()
            shared.isEmpty() -> mapOf(focusRule[1] to "")
            else -> mapOf(focusRule[2] to focusRule[3], focusRule[1] to shared[next(shared.size)])
        }

        private fun texts(element: JsonElement, key: String): String = when {
            element is JsonObject -> element.entrySet().joinToString(" ") { (name, value) -> texts(value, name) }
            element is JsonArray -> element.joinToString(" ") { texts(it, key) }
            element is JsonPrimitive && element.isString && key != "id" && !key.endsWith("Id") -> element.asString
            else -> ""
        }

        private fun fieldText(field: String): String = data?.get(field)?.let { texts(it, field) }.orEmpty()

        private fun latinWords(field: String): Set<String> = Regex("\\p{L}+").findAll(fieldText(field))
            .map { it.value.lowercase() }.filter(Regex("\\p{IsLatin}+")::matches).toSet()

        private fun next(bound: Int): Int = Math.floorMod(seed + 7919L * draws++, bound.toLong()).toInt()

        fun words(count: Int): String {
            val start = next(promptWords.size)
            return (0 until minOf(count, promptWords.size)).joinToString(" ") { promptWords[(start + it) % promptWords.size] }
        }

        fun write(schema: Schema, path: String, out: StringBuilder) {
            when (schema.type) {
                "OBJECT" -> {
                    out.append('{')
                    schema.properties.orEmpty().entries.forEachIndexed { index, (name, property) ->
                        if (index > 0) out.append(',')
                        quote(name, out)
                        out.append(':')
                        write(property, if (path.isEmpty()) name else "$path.$name", out)
                    }
                    out.append('}')
                }
                "ARRAY" -> {
                    val count = (schema.minItems ?: 0).coerceAtMost(schema.maxItems ?: Int.MAX_VALUE)
                    out.append('[')
                    repeat(count) { index ->
                        if (index > 0) out.append(',')
                        write(schema.items!!, "$path[]", out)
                    }
                    out.append(']')
                }
                "BOOLEAN" -> out.append(next(2) == 1)
                "NUMBER", "INTEGER" -> {
                    val minimum = schema.minimum ?: 0.0
                    val maximum = schema.maximum ?: (minimum + 1.0)
                    val value = minimum + (maximum - minimum) * next(101) / 100.0
                    out.append(if (schema.type == "INTEGER") value.toLong().toString() else value.toString())
                }
                else -> {
                    val values = (schema.enum ?: listedValues[path])?.filterNot { it in unsupported }?.ifEmpty { null }
                    quote(fixed[path] ?: values?.get(next(values.size)) ?: words(6), out)
                }
            }
        }

        private fun quote(text: String, out: StringBuilder) {
            out.append('"')
            text.forEach { char ->
                when {
                    char == '"' || char == '\\' -> out.append('\\').append(char)
                    char < ' ' -> out.append("\\u%04x".format(char.code))
                    else -> out.append(char)
                }
            }
            out.append('"')
        }
    }
}
