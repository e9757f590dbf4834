/*
 * Builds derived channels that apply a transform to one source, or that combine two stateful
 * sources into one stateful result.
 */
package ru.alneria.sdk

fun <T, R> Channel<T>.map(transform: (T) -> R): Channel<R> = MappingChannel(this, transform)

fun <T, R> StatefulChannel<T>.map(transform: (T) -> R): StatefulChannel<R> =
    MappingStatefulChannel(this, transform)

fun <T1, T2, R> mapChannels(
    source1: StatefulChannel<T1>,
    source2: StatefulChannel<T2>,
    transform: (T1, T2) -> R
): StatefulChannel<R> = MappingStatefulChannel2(source1, source2, transform)
