/*
 * Declares how a callback subscribes to a stream of values and runs on an executor; the
 * one-argument form uses defaultExecutor.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

interface Channel<T> {
    fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable

    fun connect(callback: (T) -> Unit) : AutoCloseable = connect(defaultExecutor, callback)
}
