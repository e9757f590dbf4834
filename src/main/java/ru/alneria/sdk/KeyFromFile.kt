/*
 * Value type holding a file path, compared by that path through data class equality.
 */
package ru.alneria.sdk

data class KeyFromFile(val path: String) {
    companion object
}
