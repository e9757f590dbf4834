/*
 * Plain enum of five theme colour constants, carrying no values.
 */
package app.map.model;

public enum ThemeColor {
    ACCENT, DARK_TRANSPARENT, SECONDARY_ACCENT, WHITE,CLEAR
}
