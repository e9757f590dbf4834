/*
 * Plain enum of five app mode constants with no attached data.
 */
package app.map.model;

public enum AppMode {
    APP_IN_FULL_MODE_MIDDLE_SCREEN,
    APP_IN_FULL_MODE_FINAL_SCREEN,
    APP_IN_FAST_MODE,
    APP_IN_UNSPECIFIED_MODE,
    APP_IN_SPECIAL_TRANSPORT_MODE
}
