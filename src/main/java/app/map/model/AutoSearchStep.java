/*
 * Plain enum of three auto-search step constants, carrying no data.
 */
package app.map.model;

public enum AutoSearchStep {
    SELECTING_AVAILABLE_CREW,
    UPDATING_CREATED_ORDER_STATE,
    ORDER_AUTO_SEARCH
}
