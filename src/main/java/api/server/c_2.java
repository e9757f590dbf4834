package api.server;

/**
 * Contract with a single accessor c() returning a g8.j_2.
 */
public interface c_2 {
    g8.j_2 c();
}
