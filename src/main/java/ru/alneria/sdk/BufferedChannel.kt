/*
 * Declares a channel that can also report its current value on demand through getValue.
 */
package ru.alneria.sdk

interface BufferedChannel<T> : Channel<T> {
    fun getValue(): T
}
