/*
 * Holds the outcome of a native operation: native code completes it through setValue, setError or
 * setNativeException, and close cancels it. Listeners registered while it is RUNNING are queued
 * and dispatched on their own executors once a result arrives; registrations made after completion
 * are dispatched at once. Each dispatched callback retakes the object's lock and skips itself if
 * the future was cancelled in the meantime, so close wins over pending deliveries.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Future backed by a native operation; it can be cancelled with [close].
 */
class FutureImpl<T> internal constructor(private val nativePtr: Long) : Future<T> {
    private val listeners = ArrayList<FutureListener<T>>()

    private var _value: T? = null

    private var error: Exception? = null

    /**
     * Stays RUNNING until the first setValue, setError or close; once CANCELED, later setValue and
     * setError calls return early.
     */
    private var status: Status = Status.RUNNING

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun onComplete(
        executor: Executor,
        resultCallback: (T) -> Unit,
        errorCallback: (Exception) -> Unit
    ) {
        when (status) {
            // Waits here until setValue or setError dispatches it; in the CANCELED state neither
            // callback is ever run.
            Status.RUNNING -> listeners.add(FutureListener(executor, resultCallback, errorCallback))
            Status.ERROR -> {
                executor.execute {
                    synchronized(this@FutureImpl) {
                        if (status != Status.CANCELED) {
                            errorCallback.invoke(error!!)
                        }
                    }
                }
            }
            Status.READY -> {
                executor.execute {
                    synchronized(this@FutureImpl) {
                        if (status != Status.CANCELED) {
                            resultCallback.invoke(_value as T)
                        }
                    }
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    private fun disposeNative() {
        dispose(nativePtr)
    }

    // Called from native code
    @Synchronized
    private fun setNativeException(s: String) {
        setError(NativeException(s))
    }

    /**
     * Cancels the future and releases the native operation if it is still running.
     */
    @Synchronized
    override fun close() {
        // Only a running operation still owns its native handle; setValue and setError dispose it
        // themselves when they complete.
        if (status == Status.RUNNING) {
            disposeNative()
        }
        error = null
        _value = null
        status = Status.CANCELED
    }

    @Synchronized
    fun setError(error: Exception) {
        // A result that arrives after close is discarded, since close has already disposed the
        // native handle.
        if (status == Status.CANCELED) {
            return
        }
        disposeNative()
        this.error = error
        status = Status.ERROR

        for (listener in listeners) {
            listener.executor.execute {
                synchronized(this@FutureImpl) {
                    if (status != Status.CANCELED) {
                        listener.errorCallback.invoke(this@FutureImpl.error!!)
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun setValue(value: T) {
        if (status == Status.CANCELED) {
            return
        }
        disposeNative()

        _value = value
        status = Status.READY

        for (listener in listeners) {
            listener.executor.execute {
                synchronized(this@FutureImpl) {
                    if (status != Status.CANCELED) {
                        listener.resultCallback.invoke(_value as T)
                    }
                }
            }
        }
    }

    enum class Status {
        RUNNING,
        READY,
        ERROR,
        CANCELED
    }

    companion object {
        @JvmStatic
        external fun dispose(ptr: Long)
    }
}
