/*
 * Marks an address read from the local address store; it adds no fields and builds its title and
 * subtitle exactly as the base constructor does, with the point name passed as the base's poi.
 */
package ru.zenrenix.taxophone.provider.geocoding_provider.models;

import geocoding.AddressSourceType;

/**
 * Адрес из локальной базы адресов.
 */
public class SuggestedAddressLocalDB extends SuggestedAddress {

    public SuggestedAddressLocalDB(String street, String house, String city, String point, GeoPosition position,
                                   AddressType addressType, AddressSourceType.GeocodingType geocodingType) {
        super(street, house, city, point, position, addressType, geocodingType);
    }
}
