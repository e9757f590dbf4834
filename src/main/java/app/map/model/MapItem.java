/*
 * Empty abstract base tying map items to CoordinateAware; concrete subclasses must implement that
 * interface.
 */
package app.map.model;

import app.format.CoordinateAware;

public abstract class MapItem implements CoordinateAware {
}
