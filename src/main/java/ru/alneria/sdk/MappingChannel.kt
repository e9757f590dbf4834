/*
 * Adapts a channel by applying transform to each source value before the callback; the source's
 * subscription handle is returned unchanged.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MappingChannel<T, R> constructor(
    val source: Channel<T>,
    val transform: (T) -> R,
) : Channel<R> {

    override fun connect(executor: Executor, callback: (R) -> Unit): AutoCloseable {
        return source.connect(executor){ value ->
            callback.invoke(transform(value))
        }
    }
}
