/*
 * An unchecked exception that carries only a message.
 */
package ru.alneria.sdk

class NativeException(message: String) : RuntimeException(message)
