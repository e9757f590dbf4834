package api.server;

/**
 * Contract with a single accessor fuseToFlowable() returning a Flowable.
 */
public interface FuseToFlowable {
    io.reactivex.Flowable fuseToFlowable();
}
