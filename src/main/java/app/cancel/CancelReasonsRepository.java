/*
 * Lazily created singleton holding order-cancellation data. loadFee and loadReasons return Rx
 * sources that call CancelReasonsLoader only when subscribed and write the results into fields
 * that the getters read. The getters return defaults until a load succeeds: a fee of 0 and null
 * reasons. Availability questions go to a CancelReasonsCache created with the instance.
 */
package app.cancel;

import io.reactivex.Completable;
import io.reactivex.Single;

import app.order.OrderProvider;
import auth.AuthManager;


import java.io.IOException;
import java.util.List;

import tellato.VtmSelector;

import ru.zenrenix.taxophone.provider.order_canceling_provider.internal.CancelReasonsLoader;
import ru.zenrenix.taxophone.provider.order_canceling_provider.internal.CancelReasonsCache;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;

public class CancelReasonsRepository {

    private static CancelReasonsRepository instance;

    private List cancelReasons;
    /**
     * -1 marks a fee that has not been loaded; getCancelFee clamps it, so callers see 0.
     */
    private double cancelFee = -1;
    private final CancelReasonsCache reasonsCache;

    private CancelReasonsRepository() {
        this.reasonsCache = new CancelReasonsCache();
    }

    public static CancelReasonsRepository getInstance() {
        if (instance == null) {
            synchronized (CancelReasonsRepository.class) {
                if (instance == null) {
                    instance = new CancelReasonsRepository();
                }
            }
        }
        return instance;
    }

    private static Double fetchCancelFee(String accessToken, String orderId, String languageCode) throws IOException {
        return CancelReasonsLoader.loadCancelFee(accessToken, orderId, languageCode);
    }

    /**
     * Stores the fee clamped at zero but emits the raw value: a loaded -2.5 is stored as 0.0 while
     * the Single still emits -2.5. A null fee fails on unboxing, and the Single errors.
     */
    private Double storeCancelFee(Double cancelFee) {
        this.cancelFee = Math.max(cancelFee, 0.0);
        return cancelFee;
    }

    private static List fetchCancelReasons(String accessToken) throws IOException {
        return CancelReasonsLoader.loadCancelReasons(accessToken);
    }

    private List storeCancelReasons(List reasons) {
        this.cancelReasons = reasons;
        return reasons;
    }

    /**
     * Drops only the static reference, so the next getInstance builds a fresh repository with no
     * reasons and a fee of -1.
     */
    public void clearInstance() {
        instance = null;
    }

    public double getCancelFee() {
        return Math.max(cancelFee, 0.0);
    }

    public List getCancelReasons() {
        return cancelReasons;
    }

    public boolean canCancel() {
        return reasonsCache.isCancelAvailable();
    }

    /**
     * The token, order id and language are read when loadFee is called, not when the Single is
     * subscribed.
     */
    public Single loadFee(long orderId) {
        String accessToken = AuthManager.getInstance().getAccessToken();
        String orderIdString = String.valueOf(orderId);
        String language = VtmSelector.getInstance().getSelectedVtmKey();

        return Single.fromCallable(() -> fetchCancelFee(accessToken, orderIdString, language))
                .map(this::storeCancelFee);
    }

    public Completable loadReasons() {
        // A null or empty list always triggers a fetch, so an empty result is requested again on
        // every call.
        if (cancelReasons != null && !cancelReasons.isEmpty()) {
            return Completable.complete();
        }

        String accessToken = AuthManager.getInstance().getAccessToken();

        return Single.fromCallable(() -> fetchCancelReasons(accessToken))
                .map(this::storeCancelReasons)
                .ignoreElement();
    }

    public boolean canCancelCurrentOrder() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        // Without an active order, cancellation is refused whatever the cache says.
        if (activeOrder == null) {
            return false;
        }
        boolean cancelAllowed = reasonsCache.isCancelAllowed();
        // A prior order can be cancelled only once it has been converted to a current one
        return (cancelAllowed && !activeOrder.isPrior())
                || (cancelAllowed && activeOrder.isPrior() && activeOrder.isPriorOrderConvertedToCurrent());
    }
}
