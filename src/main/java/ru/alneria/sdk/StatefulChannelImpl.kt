/*
 * Extends the native-backed ChannelImpl with a cached latest value. addValue stores each value
 * before passing it on. value reads the cache while connected and otherwise asks native code.
 * connect also gives late subscribers the current value.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

class StatefulChannelImpl<T>(nativePtr: Long) : ChannelImpl<T>(nativePtr), StatefulChannel<T> {
    private var _value: T? = null

    override val value: T
        /**
         * Native code is asked whenever nothing is connected or no value has been cached, so a
         * cached null is also fetched natively each time.
         */
        @Synchronized get() = if (!isConnected() || _value == null) getValueNative() else _value!!

    @Synchronized
    override fun addValue(value: T) {
        _value = value
        super.addValue(value)
    }

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        // Read before the super call, so the check shows whether an earlier connection already
        // existed.
        val wasConnected = isConnected()
        val result = super<ChannelImpl>.connect(executor, callback)
        // When the first connection already exists, the new callback gets the current value
        // through the given executor.
        if (wasConnected) {
            // Read while still holding the lock, so the new callback gets this snapshot.
            val current = value
            executor.execute { callback(current) }
        }
        return result
    }

    private external fun getValueNative(): T
}
