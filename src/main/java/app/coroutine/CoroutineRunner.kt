/*
 * Starts suspend blocks directly on the calling thread, without dispatching them, and either
 * resumes a given continuation with their outcome or returns it from a scope coroutine.
 * startCoroutine puts the completion's thread context in place only for the synchronous first run,
 * then resumes the completion unless the block suspended. runInScope and runInScopeHandlingCancel
 * both go through invokeCoroutineBlock, which completes the scope once and then returns the
 * unboxed state, returns COROUTINE_SUSPENDED or throws. The two differ only in the predicate that
 * decides whether a failed final state is rethrown. The file-level suppression is what lets the
 * code reach internal kotlinx members such as makeCompletingOnce.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineRunner {

    // Runs the block right in the caller's thread with the completion's thread context installed
    fun startCoroutine(block: suspend Any?.() -> Any?, receiver: Any?, completion: Continuation<Any?>) {
        // The block is started with the continuation returned by the probe hook, so every later
        // resume, synchronous or not, goes through that same object.
        val probedCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            // The returned old value must be handed back to restoreThreadContext; the finally
            // below does that even when the block throws.
            val oldValue = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(receiver, probedCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // A synchronous throw becomes a failed result, and the early return keeps the
            // completion from being resumed a second time.
            probedCompletion.resumeWith(Result.failure(e))
            return
        }
        // When the block suspended, it resumes probedCompletion itself later, so resuming here
        // would complete it twice.
        if (result !== COROUTINE_SUSPENDED) {
            probedCompletion.resumeWith(Result.success(result))
        }
    }

    // Starts the block in the scope and completes the scope with its result unless it suspended
    private fun invokeCoroutineBlock(
        block: suspend Any?.() -> Any?,
        receiver: Any?,
        guest: ScopeCoroutine<Any?>,
        shouldThrow: (Throwable) -> Boolean
    ): Any? {
        return try {
            block.startCoroutineUninterceptedOrReturn(receiver, guest)
        } catch (e: Throwable) {
            // A synchronous throw is wrapped as an exceptional state, so the scope completes
            // through the same makeCompletingOnce path as a normal value.
            CompletedExceptionally(e, handled = false)
        }.let { response ->
            if (response === COROUTINE_SUSPENDED) {
                COROUTINE_SUSPENDED
            } else {
                // The scope's resulting state reflects its children and its own cancellation as
                // well as the block's value, so it can be exceptional even when the block returned
                // normally.
                val state = guest.makeCompletingOnce(response)
                if (state === COMPLETING_WAITING_CHILDREN) {
                    // the scope still waits for its children
                    COROUTINE_SUSPENDED
                } else if (state is CompletedExceptionally) {
                    when {
                        shouldThrow(state.cause) -> throw state.cause
                        // With a predicate that returned false, an exception thrown by the block
                        // itself is still rethrown. When only the scope failed, for example
                        // through its own timeout, the block's plain value is returned.
                        response is CompletedExceptionally -> throw response.cause
                        else -> response
                    }
                } else {
                    // A non-exceptional state is unwrapped to the plain value the caller receives.
                    state.unboxState()
                }
            }
        }
    }

    /**
     * The predicate is always true, so any exceptional final state throws its cause.
     */
    fun runInScope(scope: ScopeCoroutine<Any?>, receiver: Any?, block: suspend Any?.() -> Any?): Any? =
        invokeCoroutineBlock(block, receiver, scope) { true }

    /**
     * This variant returns the block's value instead of throwing when the scope ended with a
     * TimeoutCancellationException raised for this very scope.
     */
    fun runInScopeHandlingCancel(
        scope: ScopeCoroutine<Any?>,
        receiver: Any?,
        block: suspend Any?.() -> Any?
    ): Any? =
        invokeCoroutineBlock(block, receiver, scope) { cause ->
            // a timeout of this very scope is not rethrown
            cause !is TimeoutCancellationException || cause.coroutine !== scope
        }
}
