/*
 * Merges several flows into arrays of their latest values and passes each array to transform. Each
 * flow is collected in its own child coroutine, which sends index-tagged values into one shared
 * channel. The calling coroutine drains that channel in rounds and calls transform after each
 * round once every flow has emitted. The last worker to finish closes the channel, which ends the
 * loop.
 */
package coroutines2

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

object FlowCombiner {

    suspend fun combine(
        collector: FlowCollector<Any?>,
        flows: Array<Flow<Any?>>,
        arrayFactory: () -> Array<Any?>?,
        transform: suspend FlowCollector<Any?>.(Array<Any?>) -> Unit
    ) {
        val size = flows.size
        // With no flows, nothing is collected and transform is never called.
        if (size == 0) return
        val latestValues = arrayOfNulls<Any?>(size).also { it.fill(Uninitialized) }
        val controlChannel = Channel<IndexedValue<Any?>>(size)
        // Counts the workers still collecting; the one that brings it to zero closes the channel.
        val nonClosed = AtomicInteger(size)
        CoroutineScopes.coroutineScope {
            // Launch every flow
            for (i in 0 until size) {
                val flow = flows[i]
                launch {
                    CombineWorker(flow, i, nonClosed, controlChannel).collect()
                }
            }
            // Holds, for each index, the round in which it last delivered a value, so it can be
            // compared with currentRound.
            val arrays = ByteArray(size)
            var active = size
            var currentRound: Byte = 1
            // Receive values and update `latestValues` array
            while (controlChannel.receiveCatching().getOrNull()?.let {
                var res = it
                do {
                    val (index, value) = res
                    val oldValue = latestValues[index]
                    latestValues[index] = value
                    if (oldValue === Uninitialized) --active
                    // A second value from the same flow in this round: emit what we have first
                    if (arrays[index] == currentRound) break
                    arrays[index] = currentRound
                    res = controlChannel.tryReceive().getOrNull() ?: break
                } while (true)
            } != null) {

                if (active == 0) {
                    // If arrayFactory returns null, transform gets the live latestValues array,
                    // which later rounds overwrite; otherwise it gets a copy.
                    val result = arrayFactory.invoke()
                    if (result == null) {
                        transform.invoke(collector, latestValues)
                    } else {
                        latestValues.copyInto(result)
                        transform.invoke(collector, result)
                    }
                }
                currentRound++
            }
        }
    }

    private class CombineWorker(
        private val flow: Flow<Any?>,
        private val state: Int,
        private val remaining: AtomicInteger,
        private val channel: Channel<IndexedValue<Any?>>
    ) {
        suspend fun collect() {
            try {
                flow
                    .collect(CombineCollector(channel, state))
            } finally {
                // The finally block runs whether collection completes, fails or is cancelled, so
                // the count drops once per worker.
                if (remaining.decrementAndGet() == 0) channel.close()
            }
        }
    }

    private class CombineCollector(
        private val channel: Channel<IndexedValue<Any?>>,
        private val index: Int
    ) :
        FlowCollector<Any?> {
        override suspend fun emit(value: Any?) {
            channel.send(IndexedValue(index, value))
            // send suspends while the buffer, which holds one value per flow, is full; yield lets
            // other coroutines, such as the receiving loop, run between emissions.
            yield()
        }
    }
}
