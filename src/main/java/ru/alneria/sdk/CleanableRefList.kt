/*
 * Keeps registered references in a doubly linked list with new entries pushed at the head, and
 * makes every change under the list's lock.
 */
package ru.alneria.sdk

internal class CleanableRefList {
    private var head: CleanableRef? = null

    @Synchronized
    fun add(ref: CleanableRef) {
        ref.next = head

        head?.let {
            it.prev = ref
        }

        head = ref
    }

    @Synchronized
    fun remove(ref: CleanableRef): Boolean {
        val next = ref.next
        val prev = ref.prev

        // A reference that has no neighbours and is not the head is not in the list, for example
        // because it was already removed, so false is returned and nothing changes.
        if (next == null && prev == null && ref != head)
            return false

        ref.next = null
        ref.prev = null

        if (prev != null) {
            prev.next = next
        } else {
            head = next
        }

        next?.let { it.prev = prev }

        return true
    }
}
