package ru.alneria.sdk

/**
 * Содержит информацию об одном шаге выполнения программы.
 */
data class LogMessage @JvmOverloads constructor(
    /**
     * Уровень логирования.
     */
    val level: LogLevel,
    /**
     * Текст сообщения.
     */
    val text: String,
    /**
     * Путь к исходному коду.
     */
    val file: String,
    /**
     * Номер строки.
     */
    val line: Int
) {
    /**
     * Logger fills file with "Unknown" and line with 0 because it has no source position.
     */
    companion object
}
