/*
 * Callback that accepts any Long, null included, and ignores it.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import kotlin.jvm.functions.Function1

private object NoOpLongConsumer : Function1<Long?, Unit> {
    override operator fun invoke(v: Long?) = Unit
}
