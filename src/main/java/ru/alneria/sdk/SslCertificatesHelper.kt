/*
 * Reads the accepted issuers of the platform's default X509 trust managers. It writes each one as
 * a PEM block into one byte array, or returns null if anything fails.
 */
package ru.alneria.sdk

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal object SslCertificatesHelper {

    @JvmStatic
    fun getCertificates(): ByteArray? {
        var numberOfCertificates = 0
        val begin = "-----BEGIN CERTIFICATE-----\n".toByteArray()
        val end = "\n-----END CERTIFICATE-----\n".toByteArray()
        val stream = ByteArrayOutputStream()
        try {
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default trust store.
            factory.init(null as KeyStore?)
            for (trustManager in factory.trustManagers) {
                // Trust managers of any other type are skipped.
                if (trustManager is X509TrustManager) {
                    for (certificate in trustManager.acceptedIssuers) {
                        stream.write(begin)
                        // NO_WRAP puts each DER-encoded certificate on a single Base64 line, so
                        // each block is three lines: the begin marker, the data, and the end
                        // marker.
                        stream.write(Base64.encode(certificate.encoded, Base64.NO_WRAP))
                        stream.write(end)
                        numberOfCertificates++
                    }
                }
            }
            Logger.i("Loading $numberOfCertificates system certificates")
            // If no certificates are found, this returns an empty array, not null.
            return stream.toByteArray()
        } catch (ex: Exception) {
            // Any failure, from looking up the algorithm to encoding, gives null rather than
            // partial output.
            Logger.e("Failed to load system certificates", ex)
            return null
        }
    }
}
