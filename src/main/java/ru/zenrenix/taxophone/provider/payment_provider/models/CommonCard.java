/*
 * Marker interface with no methods; CardForGate and CardForStorage both implement it.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

@Keep
public interface CommonCard {
}
