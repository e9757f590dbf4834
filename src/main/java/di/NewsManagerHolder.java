package di;

import news.NewsManager;

/**
 * Hands the app's NewsManager to the component.
 */
public class NewsManagerHolder {

    public NewsManager provideNewsManager() {
        return NewsManager.getInstance();
    }
}
