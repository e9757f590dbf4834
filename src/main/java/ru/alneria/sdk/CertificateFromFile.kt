/*
 * Names a certificate by a file path and gives it a fixed text form.
 */
package ru.alneria.sdk

data class CertificateFromFile(val path: String) {
    public override fun toString(): String = "CertificateFromFile(path=${this.path})"

    public companion object
}
