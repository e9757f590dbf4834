/*
 * Predicate that passes a Long once it is at least threshold.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import kotlin.jvm.functions.Function1

private class ThresholdCheck(private val threshold: Int) : Function1<Long, Boolean> {
    override operator fun invoke(value: Long) = value >= threshold
}
