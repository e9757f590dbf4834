/*
 * Defines an abstract cleaner that turns a certificate chain for a hostname into another chain;
 * create obtains the concrete cleaner from ProtocolConverter.
 */
package app.certificates

import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager
import platform.ProtocolConverter

abstract class CertificateChainCleaner {
    abstract fun cleanChain(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        fun create(trustManager: X509TrustManager): CertificateChainCleaner =
            ProtocolConverter.get().buildCertificateChainCleaner(trustManager)
    }
}
