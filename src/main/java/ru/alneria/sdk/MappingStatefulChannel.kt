/*
 * Stateful counterpart of the mapping channel: subscriptions map each update, and value recomputes
 * transform from the source's current value on every read.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingStatefulChannel<T, R> constructor(
    val source: StatefulChannel<T>,
    val transform: (T) -> R,
) : StatefulChannel<R> {

    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        return source.connect(executor){ value ->
            callback.invoke(transform(value))
        }
    }

    override val value: R
        get() = transform(source.value)
}
