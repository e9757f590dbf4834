/*
 * Plain enum of three crew sort orders, with no fields or methods.
 */
package app.map.model;

public enum CrewSortMode {
    NEAREST, MOST_RATED, FAVOURITE
}
