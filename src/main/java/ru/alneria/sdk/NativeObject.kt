/*
 * Wraps a native handle kept as a Long. Construction registers a lambda with the shared cleaner
 * that passes the handle to the native close. The close method zeroes the stored handle and runs
 * that cleanup at once. Equality and hashing use the value getValue returns for the handle, not
 * the raw handle. The cleaner must be set through initCleaner before any instance is built, or
 * reading the lateinit field throws.
 */
package ru.alneria.sdk

open class NativeObject(nativePtr: Long) : AutoCloseable {

    /**
     * Kept as a var so that close can set it to 0, which isValid treats as closed.
     */
    private var nativePtr: Long
    // Не убирать!!! Очистка памяти!
    private val cleanup: Cleanable

    init {
        this.nativePtr = nativePtr
        // Here nativePtr is the constructor parameter, so the lambda captures the original handle
        // and not this object. Zeroing the field later does not change what gets released.
        this.cleanup = cleaner.register(this) { close(nativePtr) }
    }

    companion object {
        private lateinit var cleaner: Cleaner

        @JvmStatic
        private external fun clone(ptr: Long): Long

        @JvmStatic
        private external fun close(ptr: Long)

        // Value identifying the native object, used by equals and hashCode
        @JvmStatic
        private external fun getValue(ptr: Long): Long

        @JvmStatic
        private fun initCleaner() {
            cleaner = Cleaner()
        }
    }

    /**
     * Closes this object and free resources.
     */
    override fun close() {
        synchronized(this) {
            // Done under the object's lock. From here on, isValid returns false.
            nativePtr = 0L
        }
        cleanup.clean()
    }

    internal fun cloneNativePtr(): Long {
        // Returns the raw result of the native clone without wrapping it in a NativeObject.
        return clone(nativePtr)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only objects of exactly the same runtime class can be equal, so two different subclasses
        // never match.
        if (javaClass != other?.javaClass) return false
        // Equality rests on the values getValue returns for both handles, not on the handles
        // themselves.
        val nativePtr = getValue(nativePtr)
        val otherNativePtr = getValue((other as NativeObject).nativePtr)
        return nativePtr == otherNativePtr
    }

    override fun hashCode(): Int {
        // Hashes the same getValue result that equals compares, which keeps the two consistent.
        val nativePtr = getValue(nativePtr)
        return nativePtr.hashCode()
    }

    /**
     * Verify valid native object
     *
     * @return Boolean
     */
    fun isValid(): Boolean = nativePtr != 0L
}
