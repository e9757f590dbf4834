/*
 * View contract for the current-orders screen. The presenter sets up the tab row, top bar, a
 * bundles filter and two adapters, one for orders and one for bundles. It then supplies their
 * lists and toggles the loading, empty-state, message and dialog displays. Click and filter
 * handlers are Kotlin Function1 values taking an Integer. Dialog confirm actions are Function0.
 * All of them return Unit.
 */
package orders;

import app.base.Action;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;

import com.google.android.material.tabs.TabLayout;

import android.view.View;

import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface CurrentOrdersView {
	/**
	 * isVisible decides whether the tab row shows, and selectedTabIndex is the tab chosen among
	 * tabsCount tabs.
	 */
	void setupTabs(boolean isVisible,
				   TabLayout.OnTabSelectedListener selectedTabListener,
				   int selectedTabIndex,
				   int tabsCount);
	void setupTopBar(TopBarView topBar, Action onClickAction, String title);
	void setupBundlesAdapter(Function1<Integer, Unit> onClick);
	void setupOrdersAdapter(Function1<Integer, Unit> onClick);
	void setBundlesFilter(boolean isVisible, Function1<Integer, Unit> filter);
	void setOrdersAdapterContent(List<Order> content);
	void setBundlesAdapterContent(List<OrderBundle> content);
	void setButtonsEnabled(boolean isEnabled, boolean isVisible);
	void showEmptyState();
	void showLoading();
	void hideLoading();
	void showMessage(String message);
	void setActionButtonState(boolean isBundlesTabSelected);
	void showBundleDialog(String bundleTitle, Function0<Unit> onYesAction);
	void showConfirmDialog(String title,
						   String message,
						   Function0<Unit> onYesAction);
	/**
	 * Chips are addressed by position. The get methods let the presenter read back the chip and
	 * lists the view currently holds.
	 */
	void selectChip(int position);
	int getSelectedChip();
	List<Order> getCurrentOrders();
	List<OrderBundle> getCurrentBundles();
	List<View> getAllTabs();
}
