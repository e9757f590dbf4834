/*
 * Plain enum of five address kinds, with no fields or methods.
 */
package app.map.model;

public enum AddressKind {
    DEPARTURE, ARRIVAL, SUGGESTED, STOP, FAVORITE
}
