/*
 * Holds one of two alternatives, a WeekTime schedule or an IsOpenNow value, in an untyped value
 * field with a private index byte: 0 for WeekTime, 1 for IsOpenNow. Only the two public
 * constructors set the index, and the as-, is- and match members all branch on it, so each cast
 * matches the stored type.
 */
package ru.alneria.sdk.directory

import ru.alneria.sdk.WeekTime

/**
 * Filter by weekly time schedule.
 *
 */
class WorkTimeFilter private constructor(val value: Any, private val index: Byte) {
    companion object{}
    constructor(workTime: WeekTime): this(workTime, 0)
    constructor(isOpenNow: IsOpenNow): this(isOpenNow, 1)
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is WorkTimeFilter) {
            return false
        }
        // The index is compared as well as the value, so the two variants never compare equal to
        // each other.
        return this.index == other.index && this.value == other.value
    }

    val asWorkTime: WeekTime?
        get() = if (this.index.toInt() == 0) this.value as WeekTime else null
    val asIsOpenNow: IsOpenNow?
        get() = if (this.index.toInt() == 1) this.value as IsOpenNow else null

    override fun hashCode(): Int {
        // Mixes the variant into the hash: index 1 with a value hashing to 5 gives 1*31+5 = 36.
        var result = this.index.toInt()
        result *= 31
        result += this.value.hashCode()
        return result
    }

    val isWorkTime: Boolean
        get() = this.index.toInt() == 0
    val isIsOpenNow: Boolean
        get() = this.index.toInt() == 1

    fun <T> match(workTime : Function1<WeekTime, T>, isOpenNow : Function1<IsOpenNow, T>): T {
        return when(this.index.toInt()) {
            0 -> workTime(this.value as ru.alneria.sdk.WeekTime)
            1 -> isOpenNow(this.value as ru.alneria.sdk.directory.IsOpenNow)
            else -> throw java.lang.RuntimeException("Invalid variant index")
         }
    }

    override fun toString(): String {
        return "WorkTimeFilter(" + this.value + ")"
    }
}
