package sequence

/**
 * Lazily maps each element of the wrapped sequence through transformer; nothing is evaluated until
 * iteration, and each iterator() call restarts the source.
 */
class MappingSequence(
    private val sequence: Sequence<*>,
    private val transformer: Function1<Any?, Any?>
) : Sequence<Any?> {
    override fun iterator(): Iterator<Any?> = MappingIterator()

    /**
     * Iterator that applies a transformation to each element of the
     * source sequence as it is iterated.
     */
    @Suppress("UNCHECKED_CAST")
    private inner class MappingIterator : Iterator<Any?> {

        // One source iterator per MappingIterator, so separate iterations of this sequence never
        // share position.
        val iterator = sequence.iterator()

        override fun next(): Any? = transformer.invoke(iterator.next())

        override fun hasNext(): Boolean = iterator.hasNext()
    }
}
