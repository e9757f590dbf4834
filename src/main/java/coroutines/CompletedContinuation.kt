/*
 * Records a continuation's resume result together with optional cancellation callbacks and a
 * cancel cause; hasCancelCause is true only when cancelCause is set.
 */
package coroutines

internal data class CompletedContinuation(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: RouteTransportStore? = null,
    @JvmField val onCancellation: ((cause: Throwable) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
) {
    fun hasCancelCause() = cancelCause != null

    /**
     * Calls cancelHandler before onCancellation and skips whichever is null.
     */
    fun invokeHandlers(value: HandlerInvoker, cause: Throwable?) {
        cancelHandler?.let { value.invokeCancelHandler(it, cause) }
        onCancellation?.let { value.invokeOnCancellation(it, cause) }
    }
}
