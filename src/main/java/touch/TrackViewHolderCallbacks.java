package touch;

/**
 * A stop row told when its drag starts and ends, to show that it is held.
 */
public interface TrackViewHolderCallbacks {
    void onDragStart();

    void onDragEnd();
}
