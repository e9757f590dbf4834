/*
 * Holds up to ten integer settings, indexed by id, in a fixed array, with a bitmask that records
 * which ids have been assigned. Accessors return a fallback when their id is unassigned. merge
 * copies only the entries that are assigned in the other instance, and set ignores any id outside
 * 0..9.
 */
package http2

class Settings {
    /** Bitfield of which settings have a value. */
    private var assignedMask: Int = 0

    /** Setting values by id. */
    private val values: IntArray = IntArray(10)

    /** Returns the value for [id]. */
    operator fun get(id: Int): Int {
        // No mask check: an unassigned id returns 0, and an id outside 0..9 throws an index
        // exception.
        return values[id]
    }

    fun enablePush(): Int {
        // Returns -1 when unassigned.
        return if (isSet(1)) values[1] else -1
    }

    fun initialWindowSize(): Int {
        return if (isSet(7)) values[7] else 65535
    }

    fun maxConcurrentStreams(): Int {
        return if (isSet(4)) values[4] else Int.MAX_VALUE
    }

    fun maxFrameSize(defaultValue: Int): Int {
        var maxFrameSize = defaultValue
        // 0x20 is 1 shl 5, so this is the same test as isSet(5).
        if ((assignedMask and 0x20) != 0) {
            maxFrameSize = values[5]
        }
        return maxFrameSize
    }

    fun isSet(id: Int): Boolean {
        val bit = 1 shl id
        return (assignedMask and bit) != 0
    }

    fun merge(other: Settings) {
        // Ids assigned in other overwrite this instance's values; ids not assigned there keep
        // their current values.
        for (i in 0..<10) {
            if (!other.isSet(i)) continue
            set(i, other.get(i))
        }
    }

    operator fun set(id: Int, value: Int): Settings {
        // Returning this keeps chained calls working even when the id is dropped.
        if (id < 0 || id >= this.values.size) return this // Discard unknown settings.
        val bit = 1 shl id
        assignedMask = assignedMask or bit
        this.values[id] = value
        return this
    }

    fun size(): Int {
        // With ids 4 and 7 assigned the mask is 0x90, giving 2.
        return Integer.bitCount(assignedMask)
    }

    companion object
}
