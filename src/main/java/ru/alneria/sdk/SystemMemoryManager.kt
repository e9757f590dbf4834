/*
 * A native-backed object whose only operation is the native reduceMemoryUsage call.
 */
package ru.alneria.sdk

class SystemMemoryManager internal constructor(nativePtr: Long) : NativeObject(nativePtr) {

    external fun reduceMemoryUsage()

    companion object
}
