/*
 * Ties a cleanup action to an object's collection through a phantom reference, which joins the
 * shared list as soon as it is created.
 */
package ru.alneria.sdk

import java.lang.ref.PhantomReference
import java.lang.ref.ReferenceQueue

internal class CleanableRef(
    obj: Any,
    queue: ReferenceQueue<Any>,
    private val action: () -> Unit,
    private val list: CleanableRefList
) : PhantomReference<Any>(obj, queue), Cleanable {

    var prev: CleanableRef? = null
    var next: CleanableRef? = null

    init {
        list.add(this)
    }

    /**
     * Runs the action at most once, because only the call that succeeds in unlinking the reference
     * from the list goes on.
     */
    override fun clean() {
        if (list.remove(this)) {
            clear()
            action()
        }
    }

}
