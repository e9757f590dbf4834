/*
 * Holds key contents supplied directly as a string, for KeySource.
 */
package ru.alneria.sdk

data class KeyFromString(
    val contents: String,
) {
    companion object
}
