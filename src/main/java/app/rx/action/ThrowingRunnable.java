/*
 * Argument-less action like Runnable, except that run may throw IOException.
 */
package app.rx.action;

import java.io.IOException;

public interface ThrowingRunnable {
    void run() throws IOException;
}
