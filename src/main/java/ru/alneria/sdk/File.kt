/*
 * Wraps a native handle; the path constructor and the asset and string factories all create the
 * underlying object in native code.
 */
package ru.alneria.sdk

class File(handle: Long) : NativeObject(handle) {
    constructor(path: String) : this(_constructor(path))

    companion object {
        @JvmStatic
        external fun fromAsset(context: Context, assetPath: String): File

        @JvmStatic
        external fun fromString(assetPath: String): File

        @JvmStatic
        private external fun _constructor(path: String): Long
    }
}
