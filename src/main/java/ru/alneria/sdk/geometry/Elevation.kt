/*
 * Wraps a single elevation float, which defaults to zero.
 */
package ru.alneria.sdk.geometry

/**
 * Elevantion.
 *
 */
data class Elevation (val value: Float = 0.0f) {
    companion object{}
}
