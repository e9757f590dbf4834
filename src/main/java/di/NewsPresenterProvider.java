package di;

import app.di.CarModule;
import app.news.NewsPresenter;
import app.news.NewsPresenter2;

/**
 * Makes the screen's presenter for the activity the module holds.
 */
public final class NewsPresenterProvider {
    private NewsPresenterProvider() {
    }

    public static NewsPresenter provide(CarModule module) {
        return new NewsPresenter2(module.getContext());
    }
}
