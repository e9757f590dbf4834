package api.server;

import io.reactivex.Observable;

/**
 * Contract with a single accessor b() returning an Observable.
 */
public interface d_2 {
    Observable b();
}
