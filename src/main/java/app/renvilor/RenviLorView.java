/*
 * View contract for the bundles history screen. It shows the bundle list or one bundle's detail,
 * plus loading, refresh and empty states. It also holds the detail animation state and updates
 * controls for archive and collect modes. User choices go back through Kotlin function callbacks,
 * so Java callers must return Unit from them.
 */
package app.renvilor;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.base.Action;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import ru.zenrenix.taxophone.ui.bundles_history.views.RenviLorDetailView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface RenviLorView {
    /**
     * showDetail receives an Integer picked from the list, and goToMain leaves the screen; both
     * return Unit.
     */
    void showBundles(List items, Function1<Integer, Unit> showDetail, Function0<Unit> goToMain);

    /**
     * bundleOrders is a raw ConcurrentHashMap and goBack receives a Long, so their element types
     * are fixed only by the implementing view.
     */
    void showBundleDetail(RenviLorItem bundle, List items, Function0<Unit> pickUpWithRouteSheet, WorkType navigationProvider, List menuItems, ConcurrentHashMap bundleOrders, Function1<Long, Unit> goBack);

    void showLoading();

    void setRefreshing(boolean refreshing);

    RenviLorDetailView.DisplayMode getAnimationState();

    void setAnimationState(RenviLorDetailView.DisplayMode state);

    void showTopBar(Action action);

    void updateControls(boolean isArchiveMode, boolean isCollectMode);

    void showEmptyState();

    void showDetail(String id, String reportText, Function0<Unit> cancelCallback);
}
