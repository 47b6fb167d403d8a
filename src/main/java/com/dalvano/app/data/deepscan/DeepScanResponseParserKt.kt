@file:JvmName("DeepScanResponseParserKt")

package com.dalvano.app.data.deepscan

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
    return value
}
