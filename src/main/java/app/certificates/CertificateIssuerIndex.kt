/*
 * Indexes CA certificates by subject name to find a certificate's issuer. Lookup takes the CAs
 * whose subject matches the certificate's issuer, then returns the first whose public key verifies
 * the certificate's signature, or null if none does.
 */
package app.certificates

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal
import okhttp3.internal.tls.TrustRootIndex

class CertificateIssuerIndex(vararg caCerts: X509Certificate) : TrustRootIndex {
    private val certsByIssuer: Map<X500Principal, Set<X509Certificate>> =
        caCerts.groupBy { it.subjectX500Principal }.mapValues { it.value.toSet() }

    override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
        val issuerCerts = certsByIssuer[cert.issuerX500Principal] ?: return null
        return issuerCerts.firstOrNull { caCert ->
            val verified = try {
                cert.verify(caCert.publicKey)
                true
            } catch (ignored: Exception) {
                false
            }
            verified
        }
    }

    override fun equals(other: Any?): Boolean = other === this || other is CertificateIssuerIndex &&
        other.certsByIssuer == this.certsByIssuer

    override fun hashCode(): Int = certsByIssuer.hashCode()
}
