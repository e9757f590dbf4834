/*
 * Log sink whose write runs in native code over the wrapped handle.
 */
package ru.alneria.sdk

@Suppress("KotlinJniMissingFunction")
internal class LogSinkImpl internal constructor(handle: Long) : NativeObject(handle), LogSink{
    external override fun write(message: LogMessage)

    companion object
}
