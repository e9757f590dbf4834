package ru.alneria.sdk

/**
 * Numeric value is what the native side expects for each state.
 */
enum class PersonalDataCollectionConsent(val value: Int) {
    GRANTED(0),
    DENIED(1);

    companion object
}
