/*
 * Do-nothing Transition kept as one shared instance, plus a factory that returns that same
 * instance for every data source and load.
 */
package app.transition;

import com.bumptech.glide.load.DataSource;

public class NoTransition implements Transition {
    static final NoTransition instance = new NoTransition();
    private static final TransitionFactory factory = new NoTransitionFactory();

    public static Transition getInstance() {
        return instance;
    }

    public static TransitionFactory getFactory() {
        return factory;
    }

    @Override
    public boolean transition(Object resource, ViewAdapter viewAdapter) {
        // Returns false and leaves the view's drawable unchanged.
        return false;
    }

    public static class NoTransitionFactory implements TransitionFactory {
        @Override
        public Transition build(DataSource dataSource, boolean firstLoad) {
            return NoTransition.instance;
        }
    }
}
