/*
 * Wraps a building's numeric identifier, which defaults to zero, and gives it a fixed text form.
 */
package ru.alneria.sdk

data class BuildingId(val value: Long = 0) {
    public override fun toString(): String = "BuildingId(value=$value)"

    public companion object
}
