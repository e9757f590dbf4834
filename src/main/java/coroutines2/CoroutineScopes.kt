/*
 * Runs block as a scope tied to the caller by handing a FlowScopeCoroutine, built from the
 * caller's continuation and context, to CoroutineRunner.runInScope, whose result or suspension
 * marker becomes this call's outcome.
 */
package coroutines2

import app.coroutine.CoroutineRunner
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

object CoroutineScopes {

    suspend fun <R> coroutineScope(block: suspend CoroutineScope.() -> R): R =
        suspendCoroutineUninterceptedOrReturn { continuation ->
            val coroutine = FlowScopeCoroutine(continuation.context, continuation)
            CoroutineRunner.runInScope(coroutine, coroutine, block)
        }
}
