/*
 * Top-level max and min for TimePoint. When the inputs are equal, both return b.
 */
@file:JvmName("TimePointKt")

package ru.alneria.sdk

fun max(a: TimePoint, b: TimePoint): TimePoint =
    if (a.timeFromEpoch <= b.timeFromEpoch) b else a

fun min(a: TimePoint, b: TimePoint): TimePoint =
    if (a.timeFromEpoch >= b.timeFromEpoch) b else a
