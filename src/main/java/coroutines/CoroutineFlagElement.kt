/*
 * A coroutine context element, looked up through its companion Key, that carries a mutable enabled
 * flag starting at false.
 */
package coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class CoroutineFlagElement : AbstractCoroutineContextElement(Key) {
    /**
     * Key for [CoroutineFlagElement] in [CoroutineContext].
     */
    companion object Key : CoroutineContext.Key<CoroutineFlagElement>

    var enabled: Boolean = false
}
