/*
 * Plain enum of two initiation phase constants with no data.
 */
package app.map.model;

public enum InitiationPhase {
    FIRST_INITIATING, AFTER_FIRST_INITIATING
}
