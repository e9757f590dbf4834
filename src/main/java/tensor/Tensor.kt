/*
 * Holds a flat float buffer whose length is the product of the shape's dimensions, keeping the
 * shape for rank and per-axis lookups. reshape replaces both the shape and the buffer and keeps a
 * prefix of the old values.
 */
package tensor

class Tensor(shape: IntArray) {

    private var shape = shape

    val rank: Int
        get() = shape.size

    /**
     * A shape of [2,3,4] gives 24 elements. An empty shape throws.
     */
    private var size: Int = product(shape)

    var data = FloatArray(size)
        private set

    fun getDim(axis: Int): Int {
        return shape[axis]
    }

    fun reshape(shape: IntArray) {
        this.shape = shape

        val newSize = product(shape)

        val newData = FloatArray(newSize)
        // Copies the shorter of the two lengths. Reshaping from [2,3] (6 values) to [4] keeps the
        // first 4 values. Reshaping to [3,3] keeps all 6 and leaves the last 3 at 0.
        System.arraycopy(data, 0, newData, 0, minOf(size, newSize))
        data = newData

        size = newSize
    }

    companion object {

        // Number of elements described by the shape.
        private fun product(shape: IntArray): Int {
            if (shape.isEmpty())
                throw UnsupportedOperationException("Empty array can't be reduced.")

            var accumulator = shape[0]
            for (i in 1..shape.lastIndex) {
                accumulator *= shape[i]
            }

            return accumulator
        }
    }
}
