/*
 * Base for interceptors that take host and port from the hostPort setting, falling back to the
 * service address and port resources. demoMode is a public switch that subclasses read when
 * deciding whether to apply them.
 */
package api.server

import settings.AppSettings
import okhttp3.Interceptor
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication

abstract class HostPortResolver : Interceptor {

    /**
     * The host must be non-empty and colon-free and the port digits only; find matches anywhere,
     * so "H:80/x" gives "H" and "80".
     */
    private val hostPortPattern by lazy { """([^:]+):(\d+)""".toRegex() }

    var demoMode = false

    protected fun resolveHost(): String {
        val hostPort = AppSettings.getInstance().hostPort

        if (!hostPort.isNullOrEmpty()) {
            val result = hostPortPattern.find(hostPort)?.groupValues?.get(1)

            if (result != null) {
                return result
            }
        }

        val defaultAddress = TaxophoneApplication.instance.applicationContext.getString(R.string.service_address)

        return defaultAddress
    }

    /**
     * Without a match, for example "H:" or "H", the service_port resource is used; toInt throws if
     * it is not numeric.
     */
    protected fun resolvePort(): Int {
        val hostPort = AppSettings.getInstance().hostPort

        if (!hostPort.isNullOrEmpty()) {
            val result = hostPortPattern.find(hostPort)?.groupValues?.get(2)

            if (result != null) {
                return result.toInt()
            }
        }

        val defaultPort = TaxophoneApplication.instance.applicationContext.getString(R.string.service_port)

        return defaultPort.toInt()
    }
}
