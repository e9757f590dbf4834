package ru.alneria.sdk

/**
 * Proxy connection options.
 *
 * @property host Proxy host.
 * @property port Proxy port.
 */
data class HttpProxyOptions(
    val host: String,
    val port: Int = 0
) {
    /**
     * Empty companion lets extensions be added on the type.
     */
    companion object
}
