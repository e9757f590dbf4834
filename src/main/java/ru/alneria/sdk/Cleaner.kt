/*
 * Runs a daemon thread that blocks on the reference queue and cleans each reference enqueued once
 * its object becomes phantom reachable; register links an object to its cleanup action.
 */
package ru.alneria.sdk

import java.lang.ref.ReferenceQueue
import kotlin.concurrent.thread

internal class Cleaner {
    private val list = CleanableRefList()
    private val queue = ReferenceQueue<Any>()

    private val thread: Thread = thread(
        name = "2GIS Cleaner",
        block = this::run,
        isDaemon = true
    )

    private fun run() {
        while (true) {
            val cleanable = queue.remove() as Cleanable?

            cleanable?.clean()
        }
    }

    fun register(obj: Any, action: () -> Unit): Cleanable =
        CleanableRef(obj, queue, action, list)
}
