/*
 * Combines two stateful channels with a two-argument transform; the callback fires on an update
 * from either source.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingStatefulChannel2<T1, T2, R> constructor(
    val source1: StatefulChannel<T1>,
    val source2: StatefulChannel<T2>,
    val transform: (T1, T2) -> R,
) : StatefulChannel<R> {

    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        // An update from one source is paired with the other source's value as read at that
        // moment.
        val closeable1 = source1.connect(executor) { source1Value ->
            callback.invoke(transform(source1Value, source2.value))
        }
        val closeable2 = source2.connect(executor) { source2Value ->
            callback.invoke(transform(source1.value, source2Value))
        }
        // Closing the combined handle ends both subscriptions, the first and then the second.
        return AutoCloseable {
            closeable1.close()
            closeable2.close()
        }
    }

    override val value: R
        get() = transform(source1.value, source2.value)
}
