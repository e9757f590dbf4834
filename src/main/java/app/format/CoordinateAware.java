package app.format;

/**
 * A point of the map that has a name to show.
 */
public interface CoordinateAware {
    String getTitle();
}
