/*
 * Abstract onComplete is the only member an implementation must supply; every overload forwards to
 * it, using defaultExecutor when no executor is given and a no-op lambda for the callback it
 * omits.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

interface Future<T> : AutoCloseable {
    fun onComplete(executor: Executor, resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit)

    fun onComplete(resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit) {
        onComplete(defaultExecutor, resultCallback, errorCallback)
    }

    fun onError(executor: Executor, callback: (Exception) -> Unit) {
        onComplete(executor, { }, callback)
    }

    fun onError(callback: (Exception) -> Unit) {
        onComplete(defaultExecutor, { }, callback)
    }

    fun onResult(executor: Executor, callback: (T) -> Unit) {
        onComplete(executor, callback, { })
    }

    fun onResult(callback: (T) -> Unit) {
        onComplete(defaultExecutor, callback, { })
    }
}
