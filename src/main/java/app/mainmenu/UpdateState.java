/*
 * Status values passed to MainMenuView.setStatus: current, updated or not known.
 */
package app.mainmenu;

public enum UpdateState {
    CURRENT,
    UPDATED,
    UNKNOWN
}
