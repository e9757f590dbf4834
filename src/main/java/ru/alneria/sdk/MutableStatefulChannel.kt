/*
 * A stateful channel whose current value can also be assigned by its holder.
 */
package ru.alneria.sdk

interface MutableStatefulChannel<T> : StatefulChannel<T> {
    override var value: T
}
