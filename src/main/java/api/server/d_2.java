package api.server;

import g8.o_2;

/**
 * Contract with a single accessor b() returning an o_2.
 */
public interface d_2 {
    o_2 b();
}
