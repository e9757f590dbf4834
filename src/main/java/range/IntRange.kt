package range

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    override fun equals(other: Any?): Boolean {
        // All empty ranges are equal whatever their bounds, so IntRange(5, 1) equals EMPTY.
        return other is IntRange && (this.isEmpty() && other.isEmpty() || this.first == other.first && this.last == other.last)
    }

    /** Checks if the range contains the specified [value]. */
    fun contains(value: Int): Boolean = first <= value && value <= last

    val end: Int get() = last

    override fun hashCode(): Int {
        // Empty ranges share -1 so the hash agrees with equals; for 2..5 this gives 31 * 2 + 5 =
        // 67.
        return if (isEmpty()) -1 else (31 * first + last)
    }

    override fun isEmpty(): Boolean = first > last

    val start: Int get() = first

    override fun toString(): String = "$first..$last"

    companion object {
        /** An empty range of values of type Int. */
        val EMPTY: IntRange = IntRange(1, 0)
    }
}
