/*
 * Minimal queue contract: offer, poll (which may throw IOException), isEmpty and clear.
 */
package api.server;

import java.io.IOException;

public interface SimpleQueue {
    void clear();

    boolean isEmpty();

    boolean offer(Object value);

    Object poll() throws IOException;
}
