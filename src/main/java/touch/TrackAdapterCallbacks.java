package touch;

/**
 * What the stops list does when a stop is dragged to another place or removed.
 */
public interface TrackAdapterCallbacks {
    void onStopMoved(int fromPosition, int toPosition);

    void onStopRemoved(int position);
}
