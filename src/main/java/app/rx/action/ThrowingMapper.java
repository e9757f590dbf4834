/*
 * Untyped one-argument function whose apply may throw IOException to callers.
 */
package app.rx.action;

import java.io.IOException;

public interface ThrowingMapper {
    Object apply(Object object) throws IOException;
}
