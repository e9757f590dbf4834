/*
 * Predicate that is true when a Long is at least threshold, so 5 passes for 5.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import kotlin.jvm.functions.Function1

private class MinimumCheck(private val threshold: Int) : Function1<Long, Boolean> {
    override operator fun invoke(value: Long) = value >= threshold
}
