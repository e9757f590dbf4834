package app.map.marker;

import ru.zenrenix.taxophone.provider.order_provider.models.address_models.Address;

/**
 * An address of the order with its place in the trip (0 the departure, 1 a stop, 2 the
 * destination), as the address markers are made from it.
 */
public class AddressEntry {
    public final Address address;
    public final int type;

    public AddressEntry(Address address, int type) {
        this.address = address;
        this.type = type;
    }
}
