/*
 * A Yandex suggestion whose display lines may come from the geocoder's own text rather than from
 * the built parts: the base constructor builds them first, then this constructor overwrites them.
 */
package ru.zenrenix.taxophone.provider.geocoding_provider.models;

import android.text.TextUtils;

import geocoding.AddressSourceType;

/**
 * Адрес из геокодера Яндекса: кроме улицы, дома и города несёт название объекта (text) и его
 * описание (description, обычно город и страна).
 */
public class SuggestedAddressYandex extends SuggestedAddress {

    private final String country;
    private final String description;

    public SuggestedAddressYandex(String street, String house, String city, String country, String text,
                                  String description, GeoPosition position, AddressType addressType,
                                  AddressSourceType.GeocodingType geocodingType) {
        super(street, house, city, text, position, addressType, geocodingType);
        this.country = country;
        this.description = description;
        // With no street, the object's text becomes the title whatever the address type.
        if (TextUtils.isEmpty(street) && !TextUtils.isEmpty(text)) {
            this.title = text;
        }
        // A non-empty description replaces the built subtitle entirely, dropping the built street
        // and city parts; an empty one keeps the built subtitle.
        if (!TextUtils.isEmpty(description)) {
            this.subtitle = description;
        }
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }
}
