package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

/**
 * An address of an order, wherever it comes from: a point on the map.
 */
public interface Address {

    double getLatitude();

    double getLongitude();
}
