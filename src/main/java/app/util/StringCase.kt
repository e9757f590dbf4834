/*
 * Converts the first character to title case under the default locale when it is lowercase,
 * leaving the rest and empty strings unchanged.
 */
package app.util

import java.util.Locale

fun String.capitalizeFirst(): String {
    return if (isNotEmpty()) {
        val firstChar = this[0]
        val firstCharUppercase = if (firstChar.isLowerCase()) {
            firstChar.titlecase(Locale.getDefault())
        } else {
            firstChar.toString()
        }
        substring(1).let { firstCharUppercase + it }
    } else {
        this
    }
}
