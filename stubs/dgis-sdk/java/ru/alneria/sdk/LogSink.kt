// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// where the SDK's log messages go when the app gives its own sink.
package ru.alneria.sdk

interface LogSink {
    fun write(message: LogMessage)
}
