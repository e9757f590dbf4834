/*
 * Plain enum of three return screen constants, with no fields.
 */
package app.map.model;

public enum ReturnScreen {
    MAIN_SCREEN,
    FINISH_ORDER_SCREEN,
    ORDER_EDIT
}
