/*
 * Keeps a list of connections under the object's lock. send hands each value to every registered
 * connection, and each connection runs its callback on its own executor. Closing the handle
 * returned by connect removes that connection from the list.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MutableChannelImpl<T> : MutableChannel<T> {

    private val connections: MutableList<MutableConnection<T>> = mutableListOf()

    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        return synchronized(this) {
            // The returned handle is the connection itself, so closing it calls disconnect on this
            // channel.
            MutableConnection(this, executor, callback).also { connections.add(it) }
        }
    }

    fun disconnect(connection: MutableConnection<T>) {
        synchronized(this) {
            connections.remove(connection)
        }
    }

    override fun send(value: T) {
        synchronized(this) {
            // Values are handed to the executors while the lock is held, so a concurrent connect
            // or disconnect cannot change the list during the loop.
            connections.forEach { it.addValue(value) }
        }
    }
}
