/*
 * Extends the native-backed channel by caching the last value pushed in, replaying it to later
 * subscribers and serving it from getValue while any connection is open.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

public class BufferedChannelImpl<T>(nativePtr: Long) : ChannelImpl<T>(nativePtr), BufferedChannel<T> {
    private var _value: T? = null

    override fun addValue(value: T) {
        synchronized(this) {
            _value = value
            super.addValue(value)
        }
    }

    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        synchronized(this) {
            val connected = isConnected()
            // The first connection drops any value cached from an earlier connected period, so
            // getValue falls back to the native read until a new value arrives.
            if (!connected) _value = null
            val connection = super<ChannelImpl>.connect(executor, callback)

            if (connected) {
                // Replayed through the given executor, and only if a value has already arrived.
                _value?.also { executor.execute { callback(it) } }
            }

            return connection
        }
    }

    /**
     * Example: with one open connection and a cached value, that value is returned; with no
     * connection open, or nothing cached yet, getValueNative is asked instead.
     */
    @Synchronized
    override fun getValue(): T = if (isConnected()) _value ?: getValueNative() else getValueNative()

    private external fun getValueNative(): T
}
