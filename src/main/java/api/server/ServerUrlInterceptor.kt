/*
 * Rewrites the host and port of every request, either to the demo server or to the client service,
 * depending on useDemoServer. The demo target uses the demo address and port resources, falling
 * back to the service ones when empty. buildUrl makes the base URL from the same choice, so it
 * matches intercept only while the flag is unchanged. A port that cannot be parsed is logged and
 * replaced by 0.
 */
package api.server

import app.logging.Logger2
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication

class ServerUrlInterceptor : Interceptor {
    private val serverAddress: String
        get() {
            val app = TaxophoneApplication.instance
            val demoServerAddress = app.context.getString(R.string.demo_server_address)
            return if (demoServerAddress.isEmpty()) {
                app.context.getString(R.string.service_address)
            } else {
                demoServerAddress
            }
        }
    private val serverPort: Int
        get() {
            return try {
                val app = TaxophoneApplication.instance
                val demoServerPort = app.context.getString(R.string.demo_server_port)
                val portStr = if (demoServerPort.isNotEmpty()) {
                    demoServerPort.trim()
                } else {
                    app.context.getString(R.string.service_port).trim()
                }
                portStr.toInt()
            } catch (e: NumberFormatException) {
                Logger2.getInstance().logException(e)
                0
            }
        }
    var useDemoServer = false
    private val clientServiceAddress: String
        get() = TaxophoneApplication.instance.context.getString(R.string.client_service_address)
    private val clientServicePort: Int
        get() = try {
            val portStr = TaxophoneApplication.instance.context.getString(R.string.client_service_port).trim()
            // An empty port resource gives 0 directly instead of a parse failure.
            if (portStr.isNotEmpty()) portStr.toInt() else 0
        } catch (e: NumberFormatException) {
            Logger2.getInstance().logException(e)
            0
        }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val tag = originalRequest.tag()
        val newTag = if (tag != null && tag == originalRequest) null else tag
        val builder: HttpUrl.Builder
        val port: Int
        // The flag is read per request, so toggling useDemoServer affects subsequent calls;
        // scheme, path and query are kept.
        if (useDemoServer) {
            builder = originalRequest.url().newBuilder().host(serverAddress)
            port = serverPort
        } else {
            builder = originalRequest.url().newBuilder().host(clientServiceAddress)
            port = clientServicePort
        }
        val newUrl = builder
                .port(port)
                .build()
        val newRequest = originalRequest.newBuilder()
                .url(newUrl)
                .tag(newTag)
                .build()
        return chain.proceed(newRequest)
    }

    fun buildUrl(): String {
        val app = TaxophoneApplication.instance
        val apiVersion = app.context.getString(R.string.api_version)
        val clientServiceAddress = if (useDemoServer) this.serverAddress else this.clientServiceAddress
        val clientServicePort = if (useDemoServer) this.serverPort else this.clientServicePort

        return String.format("https://%1\$s:%2\$s/taxi_caller_api/%3\$s/", clientServiceAddress, clientServicePort, apiVersion)
    }
}
