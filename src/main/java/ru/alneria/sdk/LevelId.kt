/*
 * Wraps a numeric level identifier; Java callers may omit it to get zero.
 */
package ru.alneria.sdk

/**
 * Идентификатор уровня.
 */
data class LevelId @JvmOverloads constructor(
    val value : Long = 0
) {
    companion object
}
