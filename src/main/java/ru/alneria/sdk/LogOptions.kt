package ru.alneria.sdk

/**
 * Настройка логирования.
 */
data class LogOptions(
    /**
     * Уровень логирования SDK.
     */
    val systemLevel: LogLevel = LogLevel.WARNING,
    /**
     * Уровень логирования клиентского оборудования пользователя.
     */
    val customLevel: LogLevel = LogLevel.WARNING,
    /**
     * Оборудование пользователя принимающее сообщения логов.
     */
    val customSink: LogSink? = null
) {
    /**
     * Without customSink, Logger.init forces customLevel to OFF, so only systemLevel takes effect.
     */
    companion object
}
