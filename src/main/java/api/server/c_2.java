package api.server;

/**
 * Contract with a single accessor c() returning a Maybe.
 */
public interface c_2 {
    io.reactivex.Maybe c();
}
