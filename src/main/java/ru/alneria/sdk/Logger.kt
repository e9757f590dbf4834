/*
 * Process-wide logger that checks each message against a system threshold and a custom threshold,
 * prefixes it with a level character and a UTC timestamp, and sends it to Android's log, a custom
 * sink, or both. init must run before any logging call, since options is lateinit and is read on
 * every write.
 */
package ru.alneria.sdk

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object Logger {
    private const val TAG = "dgis"

    private lateinit var options: LogOptions
    private val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    init {
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
    }

    fun init(options: LogOptions) {
        // Without a sink, the custom threshold is replaced with OFF; when a sink is supplied, the
        // caller's options are kept unchanged.
        this.options = when (options.customSink == null) {
            true -> {
                options.copy(
                    customLevel = LogLevel.OFF
                )
            }

            false -> {
                options
            }
        }
    }

    fun e(message: String) {
        write(LogLevel.ERROR, message)
    }

    fun w(message: String) {
        write(LogLevel.WARNING, message)
    }

    fun i(message: String) {
        write(LogLevel.INFO, message)
    }

    fun v(message: String) {
        write(LogLevel.VERBOSE, message)
    }

    fun e(message: String, e: Throwable) {
        write(LogLevel.ERROR, "$message: $e")
    }

    fun w(message: String, e: Throwable) {
        write(LogLevel.WARNING, "$message: $e")
    }

    private fun write(level: LogLevel, message: String) {
        val logToSystem = level.value >= options.systemLevel.value
        val logToCustom = level.value >= options.customLevel.value

        if (!logToSystem && !logToCustom) {
            return
        }

        // SimpleDateFormat is not thread-safe, so formatting is serialized on the shared instance.
        val timestamp = synchronized(dateFormatter) { dateFormatter.format(Calendar.getInstance().time) }
        val fullMessage = "${level.toChar()} $timestamp UTC: $message"

        if (logToSystem) {
            Log.println(level.toAndroid(), TAG, fullMessage)
        }

        if (logToCustom) {
            // File and line are always "Unknown" and 0; the text already carries the prefix and
            // timestamp.
            options.customSink?.write(LogMessage(level, fullMessage, "Unknown", 0))
        }
    }
}
