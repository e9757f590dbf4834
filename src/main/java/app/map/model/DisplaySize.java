/*
 * Plain enum with two display size constants, NORMAL and SMALL.
 */
package app.map.model;

public enum DisplaySize {
    NORMAL, SMALL
}
