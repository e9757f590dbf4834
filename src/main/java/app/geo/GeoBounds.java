/*
 * Read-only axis-aligned box; CircleBounds reports latitude as X and longitude as Y.
 */
package app.geo;

public interface GeoBounds {
    double getMaxX();

    double getMaxY();

    double getMinX();

    double getMinY();
}
