package di;

import startup.InitialDataLoader;

/**
 * Hands the app's InitialDataLoader to the component.
 */
public class InitialDataLoaderHolder {

    public InitialDataLoader provideInitialDataLoader() {
        return InitialDataLoader.getInstance();
    }
}
