/*
 * Two display states: the bundles list, or the detail of one bundle.
 */
package app.renvilor;

public enum RenviLorMode {
    BUNDLES_LIST,
    BUNDLE_DETAIL
}
