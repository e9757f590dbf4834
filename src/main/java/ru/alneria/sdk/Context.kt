/*
 * Wraps a native pointer as a native object and adds no members of its own.
 */
package ru.alneria.sdk

class Context(nativePtr: Long) : NativeObject(nativePtr) {

    companion object {

    }
}
