package com.dalvano.app.core.analysis.patterns

/**
 * Open-addressing map from primitive long keys to primitive int values.
 */
internal class PrimitiveLongIntLookup private constructor(
    private val keys: LongArray,
    private val values: IntArray,
    private val occupied: BooleanArray,
    private val mask: Int,
    val size: Int,
) {
    /** Returns the dense value associated with [key] or `-1`. */
    fun indexOf(key: Long): Int {
        // The empty lookup has zero-length arrays, so probing slot 0 would throw.
        if (occupied.isEmpty()) return -1
        var slot = mixedHash(key).toInt() and mask
        // Probing ends at the first free slot; capacity is at least twice the key count, so a free
        // slot always exists.
        while (occupied[slot]) {
            if (keys[slot] == key) return values[slot]
            slot = (slot + 1) and mask
        }
        return -1
    }

    companion object {
        private const val MAX_LOOKUP_CAPACITY: Int = 4_194_304

        /** Builds the lookup in the first-occurrence order of [requestedKeys]. */
        fun fromKeysInFirstOccurrenceOrder(requestedKeys: LongArray): PrimitiveLongIntLookup {
            val capacity = capacityFor(requestedKeys.size)
            if (capacity == 0) return PrimitiveLongIntLookup(
                longArrayOf(), intArrayOf(), booleanArrayOf(), mask = 0, size = 0,
            )
            val keys = LongArray(capacity)
            val values = IntArray(capacity)
            val occupied = BooleanArray(capacity)
            val mask = capacity - 1
            var size = 0

            // Linear probing; a key seen for the first time gets the next dense index.
            requestedKeys.forEach { key ->
                var slot = initialSlot(key, capacity)
                // A repeated key stops on its own slot and keeps the index from its first
                // occurrence.
                while (occupied[slot] && keys[slot] != key) slot = (slot + 1) and mask
                if (!occupied[slot]) {
                    occupied[slot] = true
                    keys[slot] = key
                    // Example: keys 7, 3, 7, 9 map to 0, 1, 0, 2 and size ends at 3.
                    values[slot] = size
                    size++
                }
            }
            return PrimitiveLongIntLookup(keys, values, occupied, mask, size)
        }

        /** Returns the power-of-two capacity used for [requestedEntryCount]. */
        fun capacityFor(requestedEntryCount: Int): Int {
            require(requestedEntryCount >= 0) { "Lookup entry count must not be negative" }
            if (requestedEntryCount == 0) return 0
            require(requestedEntryCount <= MAX_LOOKUP_CAPACITY / 2) { "Too many requested hypothesis pairs" }
            // Keeps the table at most half full. Example: 5 keys need 10 slots, rounded up to 16;
            // the limit above caps capacity at 4_194_304.
            val minimumCapacity = requestedEntryCount * 2
            var result = 2
            while (result < minimumCapacity) result = result shl 1
            return result
        }

        /** Returns the initial probing slot of [key] for a power-of-two [capacity]. */
        fun initialSlot(key: Long, capacity: Int): Int {
            require(capacity > 0 && (capacity and (capacity - 1)) == 0) {
                "Lookup capacity must be a positive power of two"
            }
            return mixedHash(key).toInt() and (capacity - 1)
        }

        private fun mixedHash(key: Long): Long {
            var value = key
            // Mixes high bits into low bits so the masked slot depends on the whole key.
            value = (value xor (value ushr 30)) * -4_658_895_280_553_007_687L
            value = (value xor (value ushr 27)) * -7_723_592_293_110_705_685L
            return value xor (value ushr 31)
        }
    }
}
