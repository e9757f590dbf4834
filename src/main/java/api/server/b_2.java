package api.server;

/**
 * Contract with a single accessor d() returning a g8.f_2.
 */
public interface b_2 {
    g8.f_2 d();
}
