/*
 * Pager adapter for the main menu that builds up to three pages: requirements list, payment
 * options and pre-order. Each page is added only when its singleton reports it available. The
 * constructor fills the inherited items list once, and instantiateItem attaches a page by index.
 * initPages refreshes all pages, and releasePages resets the pre-order switch unless the pending
 * order departs now.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import requirements.RequirementsRepository;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;

import base.BaseView;

public class MenuPagerAdapter extends MainMenuPagerAdapter {

    public MenuPagerAdapter(Context context,
                            PaymentOptionsMenuView.MenuListener paymentMenuListener,
                            MenuSelectRequirementsListView.RequirementsListListener requirementsListListener,
                            MenuSelectPreOrderView.OrderChangeListener orderChangeListener) {
        super();

        // Pages are built only once; a list already filled after super() is left as it is.
        if (!items.isEmpty()) {
            return;
        }

        updateState();

        boolean paymentAvailable = PaymentController.getInstance().isNotPaymentBlocked();
        boolean requirementsAvailable = RequirementsRepository.getInstance().hasAnyRequirement();
        boolean preOrderAvailable = OrderProvider.getInstance().isPreOrderEnabled();

        // Insertion order matters because each add shifts later entries. Requirements take index
        // 0, then payment goes to index position and pre-order to index mode, each counted in the
        // list as it stands after the earlier inserts.
        if (requirementsAvailable) {
            MenuSelectRequirementsListView requirementsListView = new MenuSelectRequirementsListView(context);
            requirementsListView.setListener(requirementsListListener);
            items.add(0, requirementsListView);
        }

        if (paymentAvailable) {
            PaymentOptionsMenuView paymentOptionsMenuView = new PaymentOptionsMenuView(context);
            paymentOptionsMenuView.setListener(paymentMenuListener);
            items.add(position, paymentOptionsMenuView);
        }

        if (preOrderAvailable) {
            MenuSelectPreOrderView menuSelectPreOrderView = new MenuSelectPreOrderView(context);
            menuSelectPreOrderView.setListener(orderChangeListener);
            items.add(mode, menuSelectPreOrderView);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The parameter shadows the position field. Indexes matching position, leadingFlag or mode
        // return that item, and any other index falls back to the item at this.position.
        BaseView view = position == this.position ? (BaseView) items.get(this.position) :
                (position == leadingFlag ? (BaseView) items.get(leadingFlag) :
                        position == mode ? (BaseView) items.get(mode) :
                                (BaseView) items.get(this.position));

        container.addView(view);
        return view;
    }

    @Override
    public void initPages() {
        // Every page is refreshed, whatever its type.
        for (Object page : items) {
            ((BaseView) page).refresh();
        }
    }

    @Override
    public void releasePages() {
        UncreatedOrder order = OrderProvider.getInstance().getUncreatedOrder();
        // When the pending order departs now, the pre-order switch is left alone; with no pending
        // order or a later time, it is restored.
        if (order != null && order.isDepartureTimeNow()) {
            return;
        }

        if (items == null || items.isEmpty()) {
            return;
        }

        // Only the first pre-order page found has its switch restored, with a delay.
        for (Object view : items) {
            if (view instanceof MenuSelectPreOrderView) {
                ((MenuSelectPreOrderView) view).restoreSwitchDelayed();
                break;
            }
        }
    }

}
