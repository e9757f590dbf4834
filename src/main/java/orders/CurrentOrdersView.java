package orders;

import app.base.Action;

import app.funds.model.a_2;

import app.funds.model.l_2;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Display side of the orders screen; the presenter drives it through these calls.
 */
public interface CurrentOrdersView {
	/**
	 * The selected index must lie below the tab count passed alongside it.
	 */
	void setupTabs(boolean isVisible,
				   TabLayout.d_2 selectedTabListener,
				   int selectedTabIndex,
				   int tabsCount);
	void setupTopBar(TopBarView topBar, Action onClickAction, String title);
	void setupBundlesAdapter(l_2 onClick);
	void setupOrdersAdapter(l_2 onClick);
	void setBundlesFilter(boolean isVisible, l_2 filter);
	void setOrdersAdapterContent(List content);
	void setBundlesAdapterContent(List content);
	/**
	 * Enabled and visible are separate, so buttons can be shown yet disabled.
	 */
	void setButtonsEnabled(boolean isEnabled, boolean isVisible);
	void showEmptyState();
	void showLoading();
	void hideLoading();
	void showMessage(String message);
	void setActionButtonState(boolean isBundlesTabSelected);
	void showBundleDialog(String bundleTitle, a_2 onYesAction);
	void showConfirmDialog(String title,
						   String message,
						   a_2 onYesAction);
	void selectChip(int position);
	int getSelectedChip();
	List getCurrentOrders();
	List getCurrentBundles();
	List getAllTabs();
}
