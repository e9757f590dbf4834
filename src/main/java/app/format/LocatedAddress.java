package app.format;

/**
 * An address that may have its coordinates.
 */
public interface LocatedAddress {
    boolean withCoordinates();

    double getLatitude();

    double getLongitude();
}
