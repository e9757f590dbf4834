/*
 * Operations the balance detail screen offers its presenter: showing account history items, chips
 * with a selection listener, the top bar, a pager of AccountModel pages and messages. It also has
 * two separate progress switches, setCommonLoadProgress and setLoading.
 */
package app.balance;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import app.base.Action;
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface BalanceDetailView {

    /**
     * The boolean tells the view which kind of list it receives, so one method serves more than
     * one history list.
     */
    void showItems(List<AccountHistoryItem> accountHistoryItemViewList, boolean isUsualItems);

    void showChips(List<CustomChips.Chip> chips, CustomChips.ChipSelectedListener chipSelectedListener);

    void setupTopBar(TopBarView topBarView, Action action);

    /**
     * pageLimit is passed through with the page models and the listener that reacts to page
     * changes.
     */
    void setupPager(ArrayList<AccountModel> fragments, int pageLimit, ViewPager.OnPageChangeListener onPageChangeListener);

    void showMessage(String message);

    void setupRecycler(List<AccountHistoryItem> items, RecyclerView.OnScrollListener separator);

    int getSelectedChip();

    void setChipsVisible(boolean isVisible);

    void setCommonLoadProgress(boolean isProgressShowing);

    void setLoading(boolean isProgressShowing);
}
