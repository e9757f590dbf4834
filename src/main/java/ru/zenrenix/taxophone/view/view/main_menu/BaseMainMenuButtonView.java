/*
 * Supplies main-menu button views with yes/no checks and display choices read from shared
 * singletons: the client info manager, the crew type cache, the payment controller and the order
 * provider. Each check reads those singletons at call time and keeps no state of its own, so a
 * result reflects whatever they hold at that moment. A null crew type, options object or list
 * makes a check return false. Static helpers use only global state, while instance helpers also
 * need the view, for example its context to build icon bitmaps.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.orders2.PaymentController;

import app.order.OrderProvider;
import app.tracking.CrewTypesCache;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.BankCardIconView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

import clientinfo.ClientInfoManager;

import menu.BaseMenuView;

/**
 * Base class for main menu buttons (a menu view with containers), with helpers that read the client, crew type and payment
 * singletons. A missing client info makes every client check return false.
 */
public abstract class BaseMainMenuButtonView extends BaseMenuView {

    protected Bitmap bitmap;
    protected Drawable drawable;

    protected Bitmap bitmapCache;
    protected Drawable drawableCache;

    public BaseMainMenuButtonView(Context context) {
        super(context);
    }

    /**
     * True only when both the client and the crew type currently selected in the cache allow
     * auction orders; if no type is selected the result is false.
     */
    protected static boolean canUseAuctionOrders() {
        CrewType type = CrewTypesCache.getInstance().getSelectedCrewType();
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        return info != null && info.canUseAuctionOrders() && type != null
                && type.canUseAuctionOrders();
    }

    /**
     * Needs both the balance option switched on and a cashless amount above zero; an amount of
     * exactly 0 gives false.
     */
    protected static boolean hasPositiveBalance() {
        return PaymentController.getInstance().isBalanceEnabled()
                && PaymentController.getInstance().getCashlessAvailable() > 0;
    }

    /**
     * An auction order shows the price the client offered in place of the estimate.
     */
    protected static boolean isAuctionPriceUsed() {
        return PaymentController.getInstance().isAuctionOrder();
    }

    /** Without a cost calculation the footer is a plain order button, with no price on it. */
    protected static boolean isOrderButtonMode() {
        return !OrderProvider.getInstance().isPreliminaryCostEnabled();
    }

    protected static boolean isOfferMode() {
        return CrewTypesCache.getInstance().isClientAgreementSelected();
    }

    /**
     * Returns a string resource id based on the same client-agreement flag that isOfferMode reads,
     * so the button text and getOrderButtonType switch together.
     */
    protected static int getOrderButtonText() {

        return CrewTypesCache.getInstance().isClientAgreementSelected()
                ? R.string.offer_dialog_negative_line_break
                : R.string.create_order_btn_text;
    }

    protected static FooterButtonView.LineType getOrderButtonType() {
        return isOfferMode()
                ? FooterButtonView.LineType.LONG_DOUBLE_LINE
                : FooterButtonView.LineType.DOUBLE_WORD;
    }

    /**
     * Same test as canUseAuctionOrders, but against the given crew type instead of the cache's
     * selected one; a null type gives false.
     */
    protected boolean canUseAuctionFor(CrewType crewType) {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        return info != null && info.canUseAuctionOrders() && crewType != null
                && crewType.canUseAuctionOrders();
    }

    /**
     * Builds a new BankCardIconView that is never attached to a window and draws it into a bitmap,
     * so each call creates a fresh view and bitmap. The bottom-margin reset runs only when
     * withMargin is true, before the view is drawn.
     */
    protected Bitmap createIconBitmap(int resourceId, boolean withMargin) {

        BankCardIconView view = new BankCardIconView(getContext());
        view.setIcon(resourceId);

        if (withMargin) {
            view.resetIconBottomMargin();
        }
        return BitmapUtils.createBitmapFromView(view);
    }

    /**
     * True only for more than one item: a null list, an empty one or a single item all give false.
     */
    protected boolean hasMultipleItems() {
        List<?> array = ClientInfoManager.getInstance().getItems();
        return array != null && array.size() > 1;
    }

    /**
     * Either the bonus flag or a bonus sum above zero is enough; null payment options give false.
     */
    protected boolean hasBonusPayment() {
        PaymentOptions opts = PaymentController.getInstance().getPaymentOptions();
        return opts != null && (opts.useBonus() || opts.getBonusSum() > 0);
    }

    protected boolean isEntityClient() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            return clientInfo.isEntityClientType();
        } else {
            return false;
        }
    }

    protected boolean isFamilySimpleUser() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamilyAccountForSimpleUser();
    }

    protected boolean isFamilySuperUser() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamilyAccountForSuperUser();
    }

    protected boolean isIndividualClient() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            return clientInfo.isIndividualClientType();
        } else {
            return false;
        }
    }

    /**
     * Looks for a stored card whose id equals the card chosen in the payment options and checks
     * whether it is a SberPay card. No stored cards, null options or no matching card give false,
     * and null entries in the list are skipped.
     */
    protected boolean hasSberPayCardSelected() {
        List<CardForStorage> cards = PaymentController.getInstance().getCardsStorage();
        if (cards != null && !cards.isEmpty()) {
            PaymentOptions opts = PaymentController.getInstance().getPaymentOptions();
            if (opts == null) {
                return false;
            }
            String id = opts.getUseCard();
            for (CardForStorage card : cards) {
                if (card != null
                        && card.getCardId().equals(id)
                        && card.isSberPayCard()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean canUseEmployees() {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && isFamilySuperUser() && clientInfo.hasEmployees();
    }
}
