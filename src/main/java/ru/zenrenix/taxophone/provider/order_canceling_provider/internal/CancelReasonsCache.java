package ru.zenrenix.taxophone.provider.order_canceling_provider.internal;

import java.util.List;

import app.cancel.CancelReasonsRepository;
import app.order.OrderProvider;

/**
 * What the loaded cancel reasons and fee allow.
 */
public class CancelReasonsCache {

    /** There are reasons to choose from, so the client is asked for one. */
    public boolean isCancelAvailable() {
        List reasons = CancelReasonsRepository.getInstance().getCancelReasons();
        return reasons != null && !reasons.isEmpty();
    }

    /** The active order's state allows cancelling, and it costs nothing now. */
    public boolean isCancelAllowed() {
        return OrderProvider.getInstance().canCancelOrder() && CancelReasonsRepository.getInstance().getCancelFee() <= 0;
    }
}
