package ru.zenrenix.taxophone.provider.order_provider.models.address_models;

/**
 * Which address of the order is meant: the departure, the destination, or a stop by its number
 * (from 0). Departure and destination are the two shared instances, compared by identity.
 */
public class AddressIndex {

    public static final AddressIndex DEPARTURE = new AddressIndex(-1);
    public static final AddressIndex ARRIVAL = new AddressIndex(-2);

    private final int value;

    public AddressIndex(int value) {
        this.value = value;
    }

    /** The stop's number. */
    public int getValue() {
        return value;
    }
}
