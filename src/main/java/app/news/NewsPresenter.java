/*
 * Declares the calls of the news screen presenter: tab selection by index or by NewsTab, paging,
 * refresh, start and stop, the empty state and the filter listener.
 */
package app.news;

import app.base.LoadingView;
import app.order.OrderProvider;

public interface NewsPresenter extends LoadingView {

    void setEmptyState(boolean show);

    String getTitle();

    void setSelectedTab(int selectedTabItem);

    void setFilterListener(NewsPresenter2.Listener listener);

    void selectTab(NewsTab tab);

    OrderProvider getOrders();

    void onLoadMore();

    void onRefresh();

    void onStop();

    void onStart();

    void setRefreshing(boolean b);
}
