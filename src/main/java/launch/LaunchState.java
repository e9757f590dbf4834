package launch;

/**
 * Whether the main screen is being recreated from its saved state rather than started afresh.
 */
public class LaunchState {

    private static final LaunchState instance = new LaunchState();

    private boolean restoring;

    public static LaunchState getInstance() {
        return instance;
    }

    public boolean isRestoring() {
        return restoring;
    }

    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }
}
