/*
 * A channel that also exposes its latest value.
 */
package ru.alneria.sdk

interface StatefulChannel<T> : Channel<T> {
    val value: T
}
