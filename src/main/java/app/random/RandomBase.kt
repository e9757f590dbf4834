package app.random

import java.io.Serializable

import platform.PlatformSupport

/**
 * A class that generates pseudo-random numbers.
 *
 * This class implements an infinite sequence of random numbers with uniform distribution.
 *
 * Default object implementation uses platform default random generator.
 */
public abstract class RandomBase {
    /**
     * Gets the next random [bitCount] number of bits.
     */
    public abstract fun nextBits(bitCount: Int): Int

    /**
     * Gets the next random `Int` from the random number generator.
     *
     * Generates an Int in the range from [Int.MIN_VALUE] to [Int.MAX_VALUE] inclusive,
     * with approximately uniform distribution in that range.
     */
    public abstract fun nextInt(): Int

    /**
     * Gets the next random `Int` greater than or equal to [from] and less than [until]
     * with approximately uniform distribution in that range.
     */
    public open fun nextIntInRange(from: Int, until: Int): Int {
        checkRangeBounds(from, until)
        val n = until - from
        // n is the range size. It overflows when until - from exceeds Int.MAX_VALUE. For example,
        // from = Int.MIN_VALUE and until = 0 give n = Int.MIN_VALUE, a size of 2^31, which is
        // treated as a power of two.
        if (n > 0 || n == Int.MIN_VALUE) {
            val rnd = if ((n and -n) == n) {
                // n is a power of two: exactly log2(n) random bits are needed
                nextBits(fastLog2(n))
            } else {
                // bits - v is the start of the block of n values that holds bits. If that block
                // runs past Int.MAX_VALUE, the sum overflows negative and the draw is repeated.
                var v: Int
                // values from the incomplete last block are dropped to keep the distribution uniform
                do {
                    // ushr(1) clears the sign bit, so bits is never negative.
                    val bits = nextInt().ushr(1)
                    v = bits % n
                } while (bits - v + (n - 1) < 0)
                v
            }
            return from + rnd
        } else {
            // the range size overflows Int; draw until the value falls inside it
            while (true) {
                val rnd = nextInt()
                if (rnd in from until until) return rnd
            }
        }
    }

    public companion object Default : RandomBase(), Serializable {
        /**
         * Every Default call delegates to this instance.
         */
        private val defaultInstance: RandomBase = PlatformSupport.implementations.defaultRandom()

        private object SerializedDefault : Serializable {
            private const val serialVersionUID: Long = 0L
            private fun readResolve(): Any = Default
        }

        /**
         * Serialization writes SerializedDefault, whose readResolve returns Default, so
         * deserializing yields this same object.
         */
        private fun writeReplace(): Any = SerializedDefault

        override fun nextBits(bitCount: Int): Int = defaultInstance.nextBits(bitCount)
        override fun nextInt(): Int = defaultInstance.nextInt()
        override fun nextIntInRange(from: Int, until: Int): Int = defaultInstance.nextIntInRange(from, until)
    }
}
