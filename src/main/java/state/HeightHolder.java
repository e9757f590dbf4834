package state;

/**
 * Holder of the heights that the menu panel measures: one shared instance for the views that live
 * as long as the app, or a fresh one per panel.
 */
public final class HeightHolder {

    private static final HeightHolder INSTANCE = new HeightHolder();

    private HeightHolder() {
    }

    public static HeightHolder getInstance() {
        return INSTANCE;
    }

    public static HeightHolder create() {
        return new HeightHolder();
    }
}
