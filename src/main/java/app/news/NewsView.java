package app.news;

import java.util.List;

import app.base.Action;
import app.funds.model.Callback;
import app.funds.model.ResultCallback;

import ru.zenrenix.taxophone.ui.news.NewsListWrapperView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * View contract for the news screen; showNews takes the old and new item lists separately.
 */
public interface NewsView {

    boolean isFilterVisible();

    void setSelectedTab(int selectedTabItem);

    boolean isListVisible();

    void setupTopBar(TopBarView topBarView, Action backAction, String title, boolean newsModel);

    void setLoading(boolean isUpdating, Callback onRefresh);

    void showEmptyList();

    void setButtonsEnabled(boolean b);

    void showNews(List oldNewsItems, List newNewsItems, NewsListWrapperView.LoadMoreListener onLoadMore, ResultCallback onRefresh, NewsTab selectedTab);

    void showUpdateTime(boolean show, long elapsedMs);

    void showFilter(Callback onChange);
}
