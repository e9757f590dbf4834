package api.server;

import io.reactivex.Observable;

/**
 * Contract with a single accessor fuseToObservable() returning an Observable.
 */
public interface FuseToObservable {
    Observable fuseToObservable();
}
