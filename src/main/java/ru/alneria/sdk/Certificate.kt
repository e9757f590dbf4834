/*
 * Models a certificate source as one of three variants, storing the variant object together with a
 * byte tag. The equals and hashCode methods, the as- and is- accessors and match all branch on
 * this tag. Each public constructor fixes the tag for its own variant type, so a value and its tag
 * agree.
 */
package ru.alneria.sdk

class Certificate private constructor(val value: Any?, private val index: Byte) {

    constructor(system: SystemCertificate) : this(system, 0)

    constructor(fromFile: CertificateFromFile) : this(fromFile, 1)

    constructor(fromAsset: CertificateFromAsset) : this(fromAsset, 2)

    override fun toString(): String = "Certificate(${this.value})"

    public override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is Certificate)
            return false

        return this.index == other.index &&
               this.value == other.value
    }

    public val asSystem: SystemCertificate? get() =
        if (index == 0.toByte()) value as SystemCertificate? else null

    public val asFromFile: CertificateFromFile? get() =
        if (index == 1.toByte()) value as CertificateFromFile? else null

    public val asFromAsset: CertificateFromAsset? get() =
        if (index == 2.toByte()) value as CertificateFromAsset? else null

    public val isSystem: Boolean get() = index == 0.toByte()

    public val isFromFile: Boolean get() = index == 1.toByte()

    public val isFromAsset: Boolean get() = index == 2.toByte()

    /**
     * Calls only the handler for the stored variant and returns its result; the else branch is
     * reached only if the tag lies outside 0..2.
     */
    fun <T> match(
        system: (value: SystemCertificate) -> T,
        fromFile: (value: CertificateFromFile) -> T,
        fromAsset: (value: CertificateFromAsset) -> T,
    ): T = when (index) {
        0.toByte() -> system(value as SystemCertificate)
        1.toByte() -> fromFile(value as CertificateFromFile)
        2.toByte() -> fromAsset(value as CertificateFromAsset)
        else -> throw RuntimeException("Invalid variant index")
    }

    /**
     * Example: an asset variant (tag 2) whose value hashes to 5 gives 31 * 2 + 5 = 67, and a null
     * value counts as 0.
     */
    public override fun hashCode(): Int = 31 * index + (value?.hashCode() ?: 0)

    public companion object
}
