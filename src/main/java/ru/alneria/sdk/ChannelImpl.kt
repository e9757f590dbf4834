/*
 * Passes each value pushed in through addValue to every open connection, all under the channel's
 * lock. The native side is connected when the first connection is added and disconnected when the
 * last one is removed. The native object is disposed when the channel is finalized.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

public open class ChannelImpl<T>(private val nativePtr: Long) : Channel<T> {
    companion object {
        @JvmStatic
        external fun dispose(ptr: Long)
    }

    private val connections = ArrayList<ConnectionImpl<T>>(0)

    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        synchronized(this) {
            val connection = ConnectionImpl(this, executor, callback)

            connections.add(connection)

            // Only the step from zero to one connection starts the native feed, and later
            // subscribers share it.
            if (connections.size == 1) {
                connectNative()
            }

            return connection
        }
    }

    open fun addValue(value: T) {
        synchronized(this) {
            for (connection in connections) {
                connection.addValue(value)
            }
        }
    }

    private external fun connectNative()

    private external fun disconnectNative()

    fun disconnect(connection: ConnectionImpl<T>) {
        synchronized(this) {
            val isRemoved = connections.remove(connection)

            // Removing a connection twice, or one that was never added, leaves the native feed
            // untouched.
            if (isRemoved && connections.isEmpty()) {
                disconnectNative()
            }
        }
    }

    @Synchronized
    fun isConnected(): Boolean = connections.isNotEmpty()

    protected fun finalize() {
        dispose(nativePtr)
    }
}
