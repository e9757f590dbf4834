// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// how a log level is written: its letter in the message and its android.util.Log priority.
package ru.alneria.sdk

import android.util.Log

internal fun LogLevel.toChar(): Char = when (this) {
    LogLevel.VERBOSE -> 'V'
    LogLevel.INFO -> 'I'
    LogLevel.WARNING -> 'W'
    LogLevel.ERROR -> 'E'
    LogLevel.FATAL -> 'F'
    LogLevel.OFF -> '-'
}

internal fun LogLevel.toAndroid(): Int = when (this) {
    LogLevel.VERBOSE -> Log.VERBOSE
    LogLevel.INFO -> Log.INFO
    LogLevel.WARNING -> Log.WARN
    LogLevel.ERROR -> Log.ERROR
    LogLevel.FATAL -> Log.ASSERT
    LogLevel.OFF -> Log.ASSERT
}
