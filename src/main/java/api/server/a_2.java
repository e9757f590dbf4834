package api.server;

import g8.i_2;

/**
 * Adds j(Object) to the contract of i_2, returning a boolean result.
 */
public interface a_2 extends i_2 {
    boolean j(Object obj);
}
