/*
 * A stateless marker: all instances are equal, share one hash code, and print the same text.
 */
package ru.alneria.sdk

class SystemCertificate {
    override fun equals(other: Any?): Boolean = other is SystemCertificate

    override fun hashCode(): Int = SystemCertificate::class.java.hashCode()

    override fun toString(): String = "SystemCertificate()"

    companion object
}
