/*
 * Holds one of three key origins (asset, file or string), tagged by a private index; callers test,
 * cast or branch on it with match.
 */
package ru.alneria.sdk

/**
 * Private so the index always agrees with the value's type: only the three typed constructors
 * below can build an instance.
 */
class KeySource private constructor (
    val value: Any,
    private val index: Byte,
) {
    val asFromAsset: KeyFromAsset?
        get() = if (index.toInt() == 0) value as KeyFromAsset else null

    constructor(fromAsset: KeyFromAsset) : this(fromAsset, 0)

    val asFromFile: KeyFromFile?
        get() = if (index.toInt() == 1) value as KeyFromFile else null

    constructor(fromFile: KeyFromFile) : this(fromFile, 1)

    val asFromString: KeyFromString?
        get() = if (index.toInt() == 2) value as KeyFromString else null

    constructor(fromString: KeyFromString) : this(fromString, 2)

    fun isFromAsset(): Boolean = index.toInt() == 0
    fun isFromFile(): Boolean = index.toInt() == 1
    fun isFromString(): Boolean = index.toInt() == 2

    fun <T> match(
        fromAsset: (KeyFromAsset) -> T,
        fromFile: (KeyFromFile) -> T,
        fromString: (KeyFromString) -> T,
    ): T {
        // The else branch is reached only for an index outside 0 to 2, which the public
        // constructors never create.
        return when (index.toInt()) {
            0 -> fromAsset(value as KeyFromAsset)
            1 -> fromFile(value as KeyFromFile)
            2 -> fromString(value as KeyFromString)
            else -> throw RuntimeException("Invalid variant index")
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is KeySource) return false

        return this.index == other.index && this.value == other.value
    }

    /**
     * Mixes the tag into the hash; for example, index 2 with a value hash of 5 gives 67.
     */
    override fun hashCode(): Int {
        return 31 * this.index + this.value.hashCode()
    }

    override fun toString(): String {
        return "KeySource($value)"
    }

    companion object
}
