package di;

import app.di.CarModule;
import app.news.NewsView;
import app.news.NewsView2;

/**
 * Makes the screen's view for the activity the module holds.
 */
public final class NewsInteractorProvider {
    private NewsInteractorProvider() {
    }

    public static NewsView provide(CarModule module) {
        return new NewsView2(module.getContext());
    }
}
