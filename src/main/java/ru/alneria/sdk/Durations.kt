/*
 * Adds Int and Long unit properties such as 5.seconds, number-first multiplication and min/max for
 * Duration; Java sees these under the class name DurationKt.
 */
@file:JvmName("DurationKt")

package ru.alneria.sdk

val Int.days: Duration get() = Duration.ofDays(this.toLong())

val Int.hours: Duration get() = Duration.ofHours(this.toLong())

val Int.milliseconds: Duration get() = Duration.ofMilliseconds(this.toLong())

val Int.minutes: Duration get() = Duration.ofMinutes(this.toLong())

val Int.seconds: Duration get() = Duration.ofSeconds(this.toLong())

@Suppress("NOTHING_TO_INLINE")
inline operator fun Double.times(duration: Duration) = duration * this

val Long.days: Duration get() = Duration.ofDays(this)

val Long.hours: Duration get() = Duration.ofHours(this)

val Long.milliseconds: Duration get() = Duration.ofMilliseconds(this)

val Long.minutes: Duration get() = Duration.ofMinutes(this)

val Long.seconds: Duration get() = Duration.ofSeconds(this)

@Suppress("NOTHING_TO_INLINE")
inline operator fun Int.times(duration: Duration) = duration * this

/**
 * When both values are equal, max and min return b.
 */
fun max(a: Duration, b: Duration) = if (a.value > b.value)  a else b

fun min(a: Duration, b: Duration) = if (a.value < b.value)  a else b
