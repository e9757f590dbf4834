/*
 * Holds one account's id, type, name, balance value and showBalance flag, and compares and hashes
 * by all five fields, so two instances with the same data are equal.
 */
package ru.zenrenix.taxophone.ui.balance_detail.models

import androidx.annotation.Keep

class AccountModel(
    val id: Int,
    val type: Type,
    val name: String,
    val value: Double,
    val showBalance: Boolean
) {

    @Keep
    enum class Type {
        BUSINESS,
        PERSONAL,
        BONUS,
        FAMILY
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AccountModel) return false

        if (id != other.id) return false
        if (type != other.type) return false
        if (name != other.name) return false
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode on the hash line, so equal models always hash the same.
        if (java.lang.Double.compare(value, other.value) != 0) return false
        if (showBalance != other.showBalance) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + (if (showBalance) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "AccountModel(" +
                "id=$id, " +
                "type=$type, " +
                "name=$name, " +
                "value=$value, " +
                "showBalance=$showBalance" +
                ")"
    }
}
