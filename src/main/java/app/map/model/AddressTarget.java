/*
 * Plain enum of the two address-selection targets, with no other behaviour.
 */
package app.map.model;

public enum AddressTarget {
    SELECTING_ARRIVAL_ADDRESS,
    SELECTING_DEPARTURE_ADDRESS
}
