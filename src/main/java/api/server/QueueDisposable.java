package api.server;

/**
 * Joins QueueFuseable and Disposable into one type without adding members.
 */
public interface QueueDisposable extends QueueFuseable, io.reactivex.disposables.Disposable {
}
