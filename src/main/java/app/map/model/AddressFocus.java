/*
 * Plain enum of five focus constants, carrying no fields or behaviour.
 */
package app.map.model;

public enum AddressFocus {
    DEPARTURE, DEPARTURE_ENTRANCE_IN_FOCUS, ARRIVAL, NONE, FAVORITE
}
