/*
 * Hands out slots from a growable array, one at a time, under a lock on the pool. acquire scans
 * round-robin from a saved cursor, allocating missing slots lazily, and takes the first slot whose
 * tryAcquire succeeds. release frees a slot and resumes the continuations that tryRelease returns.
 */
package coroutines2

import kotlin.coroutines.Continuation

abstract class ObjectPool {
    private var slots: Array<Slot?>? = null // created by the first acquire()
    private var cursor: Int = 0
    private var size: Int = 0

    protected fun acquire(): Slot {
        var result = synchronized(this) {
            var slots = slots
            if (slots == null) {
                slots = newArray(2)
                this.slots = slots
            } else if (size >= slots.size) {
                // Capacity doubles when the held count reaches it; for example, two slots both
                // held grow to four.
                slots = slots.copyOf(2 * slots.size)
                this.slots = slots
            }
            var cursor = cursor
            while (true) {
                val slot = slots[cursor] ?: allocate().also { slots[cursor] = it }
                // Try acquire
                cursor++
                if (cursor >= slots.size) cursor = 0
                if (slot.tryAcquire(this)) {
                    this.cursor = cursor
                    size++
                    return slot
                }
            }
        }
        return result
    }

    protected abstract fun allocate(): Slot

    protected abstract fun newArray(capacity: Int): Array<Slot?>

    protected fun release(slot: Slot) {
        var allocatedObjects: Array<Continuation<Unit>?>
        synchronized(this) {
            // Once no slot is held, scanning restarts from the front.
            if (--size == 0) cursor = 0
            allocatedObjects = slot.tryRelease(this)
        }
        // The continuations are resumed after the lock is released, so the code they resume does
        // not run while holding it.
        for (cont in allocatedObjects) {
            cont?.resumeWith(Result.success(Unit))
        }
    }


    protected fun getSlots(): Array<Slot?>? {
        return slots
    }
}
