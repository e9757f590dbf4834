package api.server;

/**
 * Joins f_2 and Disposable into one type without adding members.
 */
public interface e_2 extends f_2, io.reactivex.disposables.Disposable {
}
