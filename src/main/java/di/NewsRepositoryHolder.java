package di;

import city.CityResolver;

/**
 * Hands the app's CityResolver to the component (the component names it NewsRepository).
 */
public class NewsRepositoryHolder {

    public CityResolver provideNewsRepository() {
        return CityResolver.getInstance();
    }
}
