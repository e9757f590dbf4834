/*
 * Static setters that write a NewsPresenter and a NewsView into the presenter and view fields of a
 * NewsActivity.
 */
package app.news;

import ru.zenrenix.taxophone.ui.news.NewsActivity;

public abstract class NewsActivityBinder {

    public static void setPresenter(NewsActivity receiver, NewsPresenter presenter) {
        receiver.presenter = presenter;
    }

    public static void setView(NewsActivity receiver, NewsView view) {
        receiver.view = view;
    }
}
