/*
 * Glide-facing factory that picks how a loaded image appears. Results from the memory cache show
 * at once with the shared NoTransition; every other source fades in through a CrossFadeTransition
 * built from the stored duration and flag. Builder passes its duration and flag to the protected
 * constructor.
 */
package app.transition;

import com.bumptech.glide.load.DataSource;

public class CrossFadeFactory implements TransitionFactory {
    private final boolean crossFadeEnabled;
    private final int durationMillis;
    private CrossFadeTransition transition;

    protected CrossFadeFactory(int durationMillis, boolean crossFadeEnabled) {
        this.durationMillis = durationMillis;
        this.crossFadeEnabled = crossFadeEnabled;
    }

    private Transition createTransition() {
        // The transition is created on first use and then reused, so every load not served from
        // the memory cache shares one CrossFadeTransition.
        if (this.transition == null) {
            this.transition = new CrossFadeTransition(this.durationMillis, this.crossFadeEnabled);
        }
        return this.transition;
    }

    @Override
    public Transition build(DataSource dataSource, boolean firstLoad) {
       // firstLoad is ignored; only the data source decides.
       return dataSource == DataSource.MEMORY_CACHE ? NoTransition.getInstance() : createTransition();
    }

    public static class Builder {
        private boolean crossFadeEnabled;
        private final int durationMillis;

        public Builder(int durationMillis) {
            this.durationMillis = durationMillis;
        }

        public CrossFadeFactory build() {
            return new CrossFadeFactory(this.durationMillis, this.crossFadeEnabled);
        }
    }
}
