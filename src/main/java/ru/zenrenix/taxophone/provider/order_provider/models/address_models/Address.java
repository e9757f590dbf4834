package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

import app.format.LocatedAddress;

/**
 * An address of an order, wherever it comes from: a point on the map, which may lack its coordinates.
 */
public interface Address extends LocatedAddress {
}
