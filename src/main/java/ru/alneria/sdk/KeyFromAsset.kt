/*
 * Value type holding an asset path; equality and hashing come from that path alone.
 */
package ru.alneria.sdk

data class KeyFromAsset(val path: String) {
    companion object
}
