/*
 * Decides whether auction ordering can be offered, selected or is already running for a crew type,
 * and what price to show for it. Each method reads live singleton state at call time: the client's
 * permission from ClientInfoManager, the crew type's own flag, auction mode and availability from
 * OrderProvider, and auction order and cost from PaymentController. The class keeps no state of
 * its own, so results change as those singletons change. isAuctionAvailable builds on
 * isAuctionActive and isAuctionForCrew. getAuctionCost picks a price in this order: the crew's
 * auction cost, then the preliminary crew-group cost, then the caller's default.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import app.tracking.CrewTypesCache;

import app.order.OrderProvider;

import app.orders2.PaymentController;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import clientinfo.ClientInfoManager;

public class AuctionOrderChecker {
    /* Проверка доступности режима заказа с аукционом */
    public boolean isAuctionAvailable(CrewType crewType) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();

        // A missing preliminary info is replaced by a fresh instance so that isPrize can be called
        // below without a null check; the prize branch then depends on that instance's default.
        if (preliminaryInfo == null) {
            preliminaryInfo = new OrderPreliminaryInfo();
        }

        // Both the client and the crew type must allow auctions. Beyond that, any one of three
        // things is enough: an auction already active, auction mode for this crew, or a prize
        // order.
        return (
                clientInfo != null &&
                        clientInfo.canUseAuctionOrders() &&
                        crewType != null && crewType.canUseAuctionOrders() &&
                        (
                                isAuctionActive() ||
                                        isAuctionForCrew(crewType) ||
                                        preliminaryInfo.isPrize()
                        )
        );
    }


    /* Чтение суммы для заказа с аукционом */
    public double getAuctionCost(double defaultCost, CrewType crewType) {
        if (crewType != null) {
            final PaymentController paymentController = PaymentController.getInstance();
            final double auctionCostForCrew = paymentController.getAuctionCostForCrew(crewType);
            // A negative crew cost means no price. Zero is accepted here, unlike the check below,
            // which needs a cost above zero. For example, -1 falls through to the preliminary
            // cost, while 0 is returned as is.
            if (auctionCostForCrew >= 0) {
                return auctionCostForCrew;
            }
            final OrderPreliminaryInfo preliminaryInfo = OrderProvider.getInstance().getPreliminaryInfo();
            // With a non-null crew type and existing preliminary info, the group cost is returned
            // and the default is never reached.
            if (preliminaryInfo != null) {
                return preliminaryInfo.getCostForCrewGroup(crewType).getCost();
            }
        }

        // This point is reached only with a null crew type, or when there was neither a crew price
        // nor preliminary info.
        final PaymentController paymentController = PaymentController.getInstance();
        if (paymentController.isAuctionOrder() && paymentController.getAuctionCostForCrew(crewType) > 0) {
            return paymentController.getAuctionCostForCrew(crewType);
        }
        return defaultCost;
    }

    /* Проверка разрешения аукционных заказов для клиента и типа экипажа */
    public boolean canUseAuctionOrders(CrewType crewType) {
        ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.canUseAuctionOrders() && crewType != null && crewType.canUseAuctionOrders();
    }

    /* Проверка возможности активации режима заказа с аукционом (без проверки режима аукциона) */
    public boolean isAuctionSelectable(CrewType crewType) {
        boolean auctionSelectable = false;

        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        if (clientInfo != null && clientInfo.canUseAuctionOrders() && crewType != null) {
            final int selectedCrewTypeId = CrewTypesCache.getInstance().getSelectedCrewTypeId();

            final OrderProvider orderProvider = OrderProvider.getInstance();
            // Unlike isAuctionAvailable, this ignores crewType.canUseAuctionOrders() when an
            // auction is already active, or in auction mode for the selected type.
            auctionSelectable =
                    isAuctionActive() ||
                    (orderProvider.isAuctionMode() && (crewType.getCrewTypeId() == selectedCrewTypeId)) ||
                    (orderProvider.isAuctionMode() && crewType.canUseAuctionOrders());
        }

        return auctionSelectable;
    }


    /* Проверка активации режима заказа с аукционом (без проверки возможности активации аукциона) */
    public boolean isAuctionActive() {
        // && binds tighter than ||, so the auction counts as active when OrderProvider reports it
        // available, or when the payment is an auction order with a positive cost.
        return OrderProvider.getInstance().isAuctionAvailable() ||
                PaymentController.getInstance().isAuctionOrder() && PaymentController.getInstance().getAuctionCost() > 0;
    }

    /**
     * Same checks as canUseAuctionOrders, plus auction mode on OrderProvider. Unlike
     * isAuctionAvailable, there is no active-auction or prize alternative.
     */
    public boolean isAuctionAllowed(CrewType crewType) {
        final ClientInfo clientInfo = ClientInfoManager.getInstance().getClientInfo();

        return crewType != null && clientInfo != null && clientInfo.canUseAuctionOrders() &&
                crewType.canUseAuctionOrders() && OrderProvider.getInstance().isAuctionMode();
    }

    /**
     * The client's permission is not checked here; only the crew type flag and auction mode are.
     */
    public boolean isAuctionForCrew(CrewType crewType) {
        return crewType != null && crewType.canUseAuctionOrders() && OrderProvider.getInstance().isAuctionMode();
    }
}
