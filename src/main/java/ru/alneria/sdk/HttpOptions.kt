package ru.alneria.sdk

/**
 * HTTP connection options.
 *
 * @property certificates Certificates to use for connections; null if not set.
 * @property timeout Connection timeout, 15 seconds by default.
 * @property useCache Whether the cache is used.
 * @property cacheStoragePath Path to the cache directory; null if not set.
 * @property cacheMaxSize Maximum cache size; null if not set.
 * @property proxy Proxy options; null if no proxy is used.
 */
data class HttpOptions(
    val certificates: List<Certificate>? = null,
    val timeout: Duration = Duration.ofMilliseconds(15000L),
    val useCache: Boolean = true,
    val cacheStoragePath: String? = null,
    val cacheMaxSize: Long? = null,
    val proxy: HttpProxyOptions? = null
) {
    /**
     * Empty companion lets extension functions be declared on HttpOptions itself.
     */
    companion object
}
