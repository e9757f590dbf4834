/*
 * A suggestion from the taxi server's geocoder, built like the base address but also carrying the
 * server's place id.
 */
package ru.zenrenix.taxophone.provider.geocoding_provider.models;

import geocoding.AddressSourceType;

/**
 * Адрес из геокодера сервера такси (поиск подсказок, адреса рядом, обратное геокодирование).
 */
public class SuggestedAddressZenreNix extends SuggestedAddress {

    public SuggestedAddressZenreNix(String street, String house, String city, String point, GeoPosition position,
                                    AddressType addressType, AddressSourceType.GeocodingType geocodingType, String placeId) {
        super(street, house, city, point, position, addressType, geocodingType);
        // Assigned after super because the base constructor takes no place id.
        this.placeId = placeId;
    }
}
