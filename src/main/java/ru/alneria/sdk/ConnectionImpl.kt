/*
 * Delivers each value to the callback through the executor; on close, it marks itself canceled and
 * leaves its channel.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ConnectionImpl<T>(
    private val channel: ChannelImpl<T>,
    private val executor: Executor,
    private val callback: (T) -> Unit
) : AutoCloseable {
    private val canceled = AtomicBoolean(false)

    fun addValue(value: T) {
        executor.execute {
            // The flag is checked when the task runs, so a value queued before close is dropped if
            // close happens first.
            if (!canceled.get()) {
                callback(value)
            }
        }
    }

    override fun close() {
        canceled.set(true)
        channel.disconnect(this)
    }
}
