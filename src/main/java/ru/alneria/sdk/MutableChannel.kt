/*
 * Adds to a channel the ability for its holder to push values into it.
 */
package ru.alneria.sdk

interface MutableChannel<T> : Channel<T> {
    fun send(value: T)
}
