package ru.alneria.sdk

/**
 * Структура, содержащая информацию об уровне: [LevelId] идентифицирует уровень, [name] содержит его имя.
 */
data class LevelInfo(
    val id: LevelId,
    val name: String,
) {
    /**
     * Companion left empty so extensions can be attached to it.
     */
    companion object
}
