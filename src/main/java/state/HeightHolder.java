package state;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Holder of the height that the menu panel measures for itself, published to whoever lays out
 * around the panel (the map's padding). A new subscriber gets the last height at once.
 */
public final class HeightHolder {

    private static final HeightHolder INSTANCE = new HeightHolder();

    private final BehaviorSubject<Integer> heightMeasureSubject = BehaviorSubject.create();

    private HeightHolder() {
    }

    public static HeightHolder getInstance() {
        return INSTANCE;
    }

    public static HeightHolder create() {
        return new HeightHolder();
    }

    public void setHeight(int height) {
        heightMeasureSubject.onNext(height);
    }

    public BehaviorSubject<Integer> getHeightMeasureSubject() {
        return heightMeasureSubject;
    }
}
