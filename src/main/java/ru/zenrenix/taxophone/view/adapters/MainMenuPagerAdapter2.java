/*
 * Pager adapter for the main menu that holds up to two pages: a payment options page, shown only
 * while payment is not blocked, and a requirements page. The constructor fills the inherited items
 * list once. instantiateItem hands pages to the pager. initPages and releasePages switch the
 * requirements page to its first tab or to its pre-order tab.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsView;
import ru.zenrenix.taxophone.view.view.main_menu.PaymentOptionsMenuView;

import base.BaseView;

public class MainMenuPagerAdapter2 extends MainMenuPagerAdapter {

    public MainMenuPagerAdapter2(Context context,
                                 PaymentOptionsMenuView.MenuListener paymentMenuListener,
                                 MenuSelectRequirementsView.MenuListener requirementsMenuListener) {
        super();

        // Pages are built only when the inherited list is still empty after super(); a list that
        // already has pages is kept as it is.
        if (items.isEmpty()) {
            updateState();

            // Payment goes in first at index 0, so the later insert at leadingFlag counts it when
            // present.
            if (PaymentController.getInstance().isNotPaymentBlocked()) {
                PaymentOptionsMenuView paymentOptionsMenuView = new PaymentOptionsMenuView(context);
                paymentOptionsMenuView.setListener(paymentMenuListener);
                items.add(0, paymentOptionsMenuView);
            }

            MenuSelectRequirementsView menuSelectRequirementsView = new MenuSelectRequirementsView(context);
            menuSelectRequirementsView.setListener(requirementsMenuListener);
            items.add(leadingFlag, menuSelectRequirementsView);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The parameter shadows the position field. A request for this.position or leadingFlag
        // returns that item, and any other index falls back to the item at this.position.
        BaseView view = position == this.position ? (BaseView) items.get(this.position) :
                (position == leadingFlag ? (BaseView) items.get(leadingFlag) :
                        (BaseView) items.get(this.position));

        container.addView(view);
        return view;
    }

    @Override
    public void initPages() {
        if (items.isEmpty()) {
            return;
        }

        View view = null;
        // The requirements page is found by list size: the second entry when both pages exist, or
        // the first when it is alone. Any other size or page type leaves the tabs unchanged.
        if (items.size() == 2) {
            if (items.get(1) instanceof MenuSelectRequirementsView) {
                view = (View) items.get(1);
            } else {
                return;
            }
        } else if (items.size() == 1) {
            if (items.get(0) instanceof MenuSelectRequirementsView) {
                view = (View) items.get(0);
            } else {
                return;
            }
        } else {
            return;
        }

        ((MenuSelectRequirementsView) view).selectFirstTab();
    }

    @Override
    public void releasePages() {
        if (items.isEmpty()) {
            return;
        }

        // Uses the same lookup as initPages, but switches the requirements page to its pre-order
        // tab.
        View view = null;
        if (items.size() == 2) {
            if (items.get(1) instanceof MenuSelectRequirementsView) {
                view = (View) items.get(1);
            } else {
                return;
            }
        } else if (items.size() == 1) {
            if (items.get(0) instanceof MenuSelectRequirementsView) {
                view = (View) items.get(0);
            } else {
                return;
            }
        } else {
            return;
        }

        ((MenuSelectRequirementsView) view).selectPreOrderTab();
    }

}
