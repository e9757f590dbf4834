/*
 * Declares what the news screen view must do: report whether the filter and list are visible,
 * select a tab by index, set up the top bar and show loading. It also shows an empty list, the
 * news lists with paging and refresh callbacks, the update time and the filter.
 */
package app.news;

import java.util.List;

import app.base.Action;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import ru.zenrenix.taxophone.provider.news_provider.models.NewsItem;
import ru.zenrenix.taxophone.ui.news.NewsListWrapperView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface NewsView {

    boolean isFilterVisible();

    void setSelectedTab(int selectedTabItem);

    boolean isListVisible();

    void setupTopBar(TopBarView topBarView, Action backAction, String title, boolean newsModel);

    void setLoading(boolean isUpdating, Function0<Unit> onDismiss);

    void showEmptyList();

    void setButtonsEnabled(boolean enabled);

    /**
     * Old and new items arrive as separate lists, and the onRefresh callback takes an Integer
     * argument.
     */
    void showNews(List<NewsItem> oldNewsItems, List<NewsItem> newNewsItems, NewsListWrapperView.Listener onLoadMore, Function1<? super Integer, Unit> onRefresh, NewsTab selectedTab);

    void showUpdateTime(boolean show, long elapsedMs);

    void showFilter(Function0<Unit> onChange);
}
