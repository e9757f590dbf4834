/*
 * Delays picking a concrete SocketAdapter until a socket is seen. The first socket the factory
 * supports creates one delegate, which is cached and used for all later calls. Until then, calls
 * return a null protocol and skip configuration.
 */
package app.tls

import javax.net.ssl.SSLSocket

class DelegatingSocketAdapter(
    private val socketAdapterFactory: SocketAdapterFactory
) : SocketAdapter {

    private var delegate: SocketAdapter? = null

    /**
     * Synchronized so that concurrent first calls create only one delegate; once set, it is
     * returned even for sockets the factory would reject.
     */
    @Synchronized private fun resolveDelegate(socket: SSLSocket): SocketAdapter? {
        if (delegate == null && socketAdapterFactory.isSupported(socket)) {
            delegate = socketAdapterFactory.createDelegate(socket)
        }
        return delegate
    }

    override fun isSupported(sslSocket: SSLSocket): Boolean = socketAdapterFactory.isSupported(sslSocket)

    override fun isAvailable(): Boolean {
        // Reports true regardless of the factory or delegate.
        return true
    }

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? = resolveDelegate(sslSocket)?.getSelectedProtocol(sslSocket)

    override fun configureSocket(sslSocket: SSLSocket, hostname: String?, protocols: List<@JvmSuppressWildcards String>) {
        resolveDelegate(sslSocket)?.configureSocket(sslSocket, hostname, protocols)
    }

    interface SocketAdapterFactory {

        fun isSupported(sslSocket: SSLSocket): Boolean

        fun createDelegate(sslSocket: SSLSocket): SocketAdapter
    }
}
