/*
 * Provides the default certificate list, which holds the system store followed by one bundled
 * asset.
 */
package ru.alneria.sdk

public val Certificate.Companion.default: List<Certificate> get() = listOf(
        Certificate(SystemCertificate()),
        Certificate(CertificateFromAsset( "ru.alneria.sdk/cert-ru.pem")),
    )
