/*
 * Chooses a Transition from the resource's data source and first-load flag.
 */
package app.transition;

import com.bumptech.glide.load.DataSource;

public interface TransitionFactory {
    Transition build(DataSource dataSource, boolean firstLoad);
}
