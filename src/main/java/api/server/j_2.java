package api.server;

import java.io.IOException;

/**
 * Queue-like contract: offer adds an element, poll removes one, and poll may throw IOException.
 */
public interface j_2 {
    void clear();

    boolean isEmpty();

    boolean offer(Object obj);

    Object poll() throws IOException;
}
