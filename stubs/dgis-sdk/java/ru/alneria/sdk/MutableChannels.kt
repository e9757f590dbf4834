// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the factories of the channels an owner sends to, on the SDK's own in-memory channels.
package ru.alneria.sdk

fun <T> MutableChannel(): MutableChannel<T> = MutableChannelImpl()

fun <T> MutableStatefulChannel(value: T): MutableStatefulChannel<T> = MutableStatefulChannelImpl(value)
