/*
 * Callable whose call() is redeclared to return Object without checked exceptions.
 */
package api.server;

import java.util.concurrent.Callable;

public interface ScalarCallable extends Callable {
    @Override
    Object call();
}
