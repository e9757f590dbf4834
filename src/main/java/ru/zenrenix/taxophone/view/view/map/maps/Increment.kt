/*
 * Stateless function that returns its Long argument plus one.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import kotlin.jvm.functions.Function1

private object Increment : Function1<Long, Long> {
    override fun invoke(value: Long): Long = value + 1L
}
