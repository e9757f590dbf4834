/*
 * Adapts SSL sockets backed by Conscrypt: it reads the negotiated application protocol and turns
 * on session tickets and the application protocol list. The companion factory lets
 * DelegatingSocketAdapter create an instance only when both the platform check and the Conscrypt
 * socket check pass.
 */
package app.tls

import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import app.platform.PlatformInfo
import app.platform.ProtocolConverter

/**
 * This class is used when the platform SSL socket is provided by the Conscrypt library.
 */
class ConscryptSocketAdapter : SocketAdapter {

    companion object{
        val factory = object : DelegatingSocketAdapter.SocketAdapterFactory {

            // Stricter than the instance isSupported, which checks only the socket type.
            override fun isSupported(sslSocket: SSLSocket): Boolean {
                return PlatformInfo.isAvailable() && Conscrypt.isConscrypt(sslSocket)
            }

            override fun createDelegate(sslSocket: SSLSocket): SocketAdapter {
                return ConscryptSocketAdapter()
            }

        }
    }

    override fun isSupported(sslSocket: SSLSocket): Boolean {
        return Conscrypt.isConscrypt(sslSocket)
    }

    override fun isAvailable(): Boolean {
        return PlatformInfo.isAvailable()
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        // Non-Conscrypt sockets get null instead of a call into Conscrypt.
        return if (isSupported(sslSocket)) {
            Conscrypt.getApplicationProtocol(sslSocket)
        } else null
    }

    override fun configureSocket(sslSocket: SSLSocket, hostname: String?, protocols: List<@JvmSuppressWildcards String>) {
        // Non-Conscrypt sockets are left unchanged.
        if (!isSupported(sslSocket)) return

        // Enable ALPN.
        Conscrypt.setUseSessionTickets(sslSocket, true)
        // Protocols are converted to name strings by ProtocolConverter and passed as an array.
        Conscrypt.setApplicationProtocols(
            sslSocket, ProtocolConverter.toProtocolNames(protocols).toTypedArray()
        )
    }
}
