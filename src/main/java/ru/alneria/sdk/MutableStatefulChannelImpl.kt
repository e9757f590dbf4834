/*
 * Holds a current value and a list of connections, both guarded by the object's lock. Assigning a
 * different value pushes it to every connection, and each new connection is sent the current value
 * first.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class MutableStatefulChannelImpl<T>(value: T) : MutableStatefulChannel<T> {

    private val connections: MutableList<MutableStatefulConnection<T>> = mutableListOf()

    override var value: T = value
        @Synchronized get

        @Synchronized set(value) {
            // Values equal by equals are dropped, so subscribers see only changes.
            if (field == value) return
            field = value
            connections.forEach { it.addValue(value) }
        }

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable =
        MutableStatefulConnection(this, executor, callback).also {
            connections.add(it)
            // Posted under the same lock as the registration, so no assignment can fall between
            // them.
            it.addValue(value)
        }

    @Synchronized
    fun disconnect(connection: MutableStatefulConnection<T>) {
        connections.remove(connection)
    }
}
