package ru.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

/**
 * Stands for "no client signed in": a client with none of the server's fields, so each of its
 * rights (auction orders, bonuses, cashless ...) is off.
 */
@Keep
public class FakeClientInfo extends ClientInfo {
}
