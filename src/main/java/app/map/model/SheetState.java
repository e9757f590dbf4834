/*
 * Plain enum of five sheet state constants, with no behaviour.
 */
package app.map.model;

public enum SheetState {
    MAXIMIZED, EXPANDED, SELECTION, COLLAPSED, STATUS
}
