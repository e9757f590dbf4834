/*
 * SimpleQueue whose poll() is redeclared without the checked IOException.
 */
package api.server;

public interface SimplePlainQueue extends SimpleQueue {
    @Override
    Object poll();
}
