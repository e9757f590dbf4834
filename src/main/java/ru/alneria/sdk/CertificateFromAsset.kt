/*
 * Names a certificate by an asset path and gives it a fixed text form.
 */
package ru.alneria.sdk

data class CertificateFromAsset(val path: String) {
    public override fun toString(): String = "CertificateFromAsset(path=${this.path})"

    public companion object
}
