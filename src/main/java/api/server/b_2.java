package api.server;

/**
 * Contract with a single accessor d() returning a Flowable.
 */
public interface b_2 {
    io.reactivex.Flowable d();
}
