package mask.watcher;

/**
 * How far the phone field is filled.
 */
public enum PhoneInputState {
    EMPTY,
    PARTIAL,
    FILLED
}
