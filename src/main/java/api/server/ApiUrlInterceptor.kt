/*
 * Rewrites the host and port of each outgoing OkHttp request before passing it down the chain.
 * intercept picks the target in priority order. First comes the hostPort setting, parsed by the
 * inherited resolveHost and resolvePort, when demoMode is set or the request is an address lookup.
 * Next comes the default custom server. Last comes hostPort again, for allowed address paths. Any
 * other request passes through unchanged. Default hosts and ports come from string resources,
 * chosen by VtmSelector's feature flag and by whether a custom client address is configured;
 * buildBaseUrl builds the HTTPS base URL from the same resources.
 */
package api.server

import android.net.Uri
import app.logging.Logger2
import settings.AppSettings
import okhttp3.Interceptor
import okhttp3.Response
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper
import tellato.VtmSelector

/**
 * Заменяет хост и порт в запросе на основании настроек
 */
class ApiUrlInterceptor : HostPortResolver() {

    /**
     * Names compared with the last URL path segment in isAllowedPath; built once, on first use.
     */
    private val addressRequestPaths by lazy {
        listOf(
                TaxophoneApiParamsKeeper.getAddressesInRadiusRequest(),
                TaxophoneApiParamsKeeper.getAddressesLikeRequest()
        )
    }

    /**
     * Computed once and cached, so a later change of the feature flag or resources does not change
     * isCustomServer. It is true when the feature flag is on, or when the client address is
     * non-empty and differs from the default. Example: client "A", default "B" gives true; client
     * "" gives false unless the flag is on.
     */
    private val customServerCheck by lazy {
        val context = TaxophoneApplication.instance.context
        val clientServiceAddress = context.getString(R.string.client_service_address)
        val defaultAddress = context.getString(R.string.service_address)

        VtmSelector.getInstance().isFeatureEnabled ||
                !(clientServiceAddress == defaultAddress) && clientServiceAddress.isNotEmpty()
    }

    private val isCustomServer: Boolean
        get() = customServerCheck

    /**
     * The demo server address wins when non-empty; otherwise the regular service address is used.
     */
    private val defaultAddress: String
        get() {
            val context = TaxophoneApplication.instance.context

            val demoServerAddress = context.getString(R.string.demo_server_address)

            return if (demoServerAddress.isEmpty()) {
                context.getString(R.string.service_address)
            } else {
                demoServerAddress
            }
        }

    /**
     * Custom server with the flag on uses defaultAddress (demo or service); custom without the
     * flag uses the client address; otherwise the service address.
     */
    private val defaultHost: String
        get() {
            return if (isCustomServer) {
                if (VtmSelector.getInstance().isFeatureEnabled) {
                    defaultAddress
                } else {
                    val context = TaxophoneApplication.instance.context
                    context.getString(R.string.client_service_address)
                }
            } else {
                TaxophoneApplication.instance.context.getString(R.string.service_address)
            }
        }
    /**
     * Chooses the port resource the same way defaultHost chooses the host; a non-numeric resource
     * makes toInt throw NumberFormatException out of intercept.
     */
    private val defaultPort: Int
        get() {
            val context = TaxophoneApplication.instance.context
            var clientServicePort: String? = null

            if (isCustomServer) {
                if (VtmSelector.getInstance().isFeatureEnabled) {
                    val demoServerPort = context.getString(R.string.demo_server_port)
                    clientServicePort = if (demoServerPort.isNotEmpty()) {
                        demoServerPort.trim()
                    } else {
                        context.getString(R.string.service_port).trim()
                    }
                } else {
                    clientServicePort = context.getString(R.string.client_service_port)
                }
            } else {
                clientServicePort = context.getString(R.string.service_port)
            }

            return clientServicePort.trim().toInt()
        }

    /**
     * Splitting on ":" keeps trailing empty parts, so "H:" has two parts and yields "H". Only a
     * value with no colon falls back to defaultHost.
     */
    private val hostFromHostPort: String
        get() {
            val hostPort = AppSettings.getInstance().hostPort
            val addressWithPort = hostPort.split(":".toRegex()).toTypedArray()

            return if (addressWithPort.size == 1) {
                defaultHost
            } else {
                addressWithPort[0].trim()
            }
        }

    /**
     * Examples: "H:8080" gives 8080, "H:" gives 443, "H" gives defaultPort; a non-numeric part
     * after the colon throws from toInt.
     */
    private val portFromHostPort: Int
        get() {
            val hostPort = AppSettings.getInstance().hostPort
            var port: Int

            val addressWithPort = hostPort.split(":".toRegex()).toTypedArray()
            if (addressWithPort.size == 1) {
                port = defaultPort
            } else {
                if (addressWithPort[1].trim().isNotEmpty()) {
                    port = addressWithPort[1].trim().toInt()
                } else {
                    port = 443
                }
            }

            return port
        }

    /**
     * Returns the final element, or "" for a null or empty list.
     */
    private fun lastOf(list: List<String>?): String =
            if (!list.isNullOrEmpty()) {
                list[list.size - 1]
            } else {
                ""
            }

    /**
     * Any parsing failure is logged and yields null, which isAddressRequest treats as not an
     * address request.
     */
    private fun getLastPathSegment(chain: Interceptor.Chain): String? {
        try {
            val uri = Uri.parse(chain.request().url().toString())
            return uri?.lastPathSegment
        } catch (ex: Throwable) {
            Logger2.getInstance().logException(ex)
        }
        return null
    }

    /**
     * True only when the custom-server setting is on and the last segment names one of the two
     * address requests.
     */
    private fun isAddressRequest(chain: Interceptor.Chain): Boolean {
        val lastPathSegment = getLastPathSegment(chain)
        return !lastPathSegment.isNullOrEmpty()
                && AppSettings.getInstance().isCustomServerEnabled
                && (lastPathSegment == TaxophoneApiParamsKeeper.getAddressesInRadiusRequest()
                || lastPathSegment == TaxophoneApiParamsKeeper.getAddressesLikeRequest())
    }

    private fun isAllowedPath(path: String): Boolean {
        return AppSettings.getInstance().isCustomServerEnabled
                && addressRequestPaths.contains(path)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // Тег, совпадающий с самим запросом, в новый запрос не переносится.
        val tag = request.tag()
        val newTag = if (tag != null && tag == request) null else tag

        // Branch order sets priority. For example, with demoMode on, hostPort wins even if a
        // custom server is configured. Only host and port change; scheme, path and query are kept.
        request = if (demoMode || isAddressRequest(chain)) {
            val url = request.url()
                    .newBuilder()
                    .host(resolveHost())
                    .port(resolvePort())
                    .build()
            request.newBuilder()
                    .url(url)
                    .tag(newTag)
                    .build()
        } else if (isCustomServer) {
            val url = request.url()
                    .newBuilder()
                    .host(defaultHost)
                    .port(defaultPort)
                    .build()
            request.newBuilder()
                    .url(url)
                    .tag(newTag)
                    .build()
        } else if (isAllowedPath(lastOf(request.url().pathSegments()))) {
            val url = request.url()
                    .newBuilder()
                    .host(hostFromHostPort)
                    .port(portFromHostPort)
                    .build()
            request.newBuilder()
                    .url(url)
                    .tag(newTag)
                    .build()
        } else {
            request
        }

        return chain.proceed(request)
    }

    fun buildBaseUrl(): String {
        val app = TaxophoneApplication.instance
        val apiVersion = app.context.getString(R.string.api_version)
        val address: String = if (VtmSelector.getInstance().isFeatureEnabled) {
            defaultAddress
        } else {
            app.context.getString(R.string.service_address)
        }
        val port = app.context.getString(R.string.service_port)

        return String.format("https://%1\$s:%2\$s/taxi_caller_api/%3\$s/", address, port, apiVersion)
    }

    companion object {}
}
