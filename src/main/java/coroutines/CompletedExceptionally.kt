/*
 * Wraps a failure cause with a handled flag that can be set at most once, even across threads.
 */
package coroutines

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

internal open class CompletedExceptionally(
    @JvmField val cause: Throwable,
    handled: Boolean = false
) {
    @Volatile
    private var _handled = if (handled) 1 else 0 // atomic read/write

    val isHandled: Boolean get() = _handled != 0

    /**
     * Returns true only for the call that moves _handled from 0 to 1; every later call returns
     * false.
     */
    fun markHandled() = HANDLED_UPDATER.compareAndSet(this, 0, 1)

    override fun toString(): String = "${DebugUtils.simpleName(this)}[$cause]"

    companion object {
        /**
         * The updater finds the field by name, so _handled must stay a volatile Int.
         */
        private val HANDLED_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally::class.java, "_handled")
    }
}
