/*
 * A width and height pair, both defaulting to zero.
 */
package ru.alneria.sdk

data class ScreenSize(
    val width: Int = 0,
    val height: Int = 0
) {
    companion object
}
