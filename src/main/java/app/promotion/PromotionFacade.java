/*
 * Gathers the app's promotion logic behind one lazily made shared instance: code checks, promo
 * links from VIEW intents, per-order codes, server promo codes, bonus settings, and rate-app and
 * sharing prompts. Almost every value lives in PromoPreferences or PromoSettings, so most methods
 * just forward; the facade's own state is its helper objects and the checkInProgress flag. Loading
 * server codes runs fetchPromoCodes, then handleResponses stores them as "promo" codes and
 * syncSelectedCode clears a stored selection that no saved code matches.
 */
package app.promotion;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import clientinfo.ClientInfoManager;
import app.config.Preferences;
import app.order.OrderProvider;
import app.promostore.PromoLinkInfo;
import app.promostore.PromoPreferences;
import app.promostore.PromoSettings;

import com.google.gson.Gson;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.promotion_provider.internal.OrderPromoStore;
import ru.zenrenix.taxophone.provider.promotion_provider.internal.PromoCodeParser;
import ru.zenrenix.taxophone.provider.promotion_provider.internal.PromotionCodeChecker;
import ru.zenrenix.taxophone.provider.promotion_provider.internal.PromotionLinkHandler;
import ru.zenrenix.taxophone.provider.promotion_provider.internal.PromotionManager;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

public class PromotionFacade {

    private static PromotionFacade instance;

    private final PromotionCodeChecker codeChecker = new PromotionCodeChecker();
    private final PromotionLinkHandler linkHandler = new PromotionLinkHandler();
    private final OrderPromoStore codeStore = new OrderPromoStore();
    private final PromoCodeParser codeParser = new PromoCodeParser();

    /**
     * Kept only in this object, never in preferences, so it starts false in each new process and
     * changes only through setCheckInProgress.
     */
    private boolean checkInProgress;

    public static PromotionFacade getInstance() {
        if (instance == null) {
            synchronized (PromotionFacade.class) {
                // Checked again under the class lock so two threads that both saw null do not each
                // build a facade.
                if (instance == null) {
                    instance = new PromotionFacade();
                }
            }
        }

        return instance;
    }

    private PromotionFacade() {
    }

    public Single<CodeResponse> checkCode(String code) {
        return codeChecker.check(code);
    }

    public void handleIntent(Intent intent) {
        // The handled flag is reset first for every intent, including null or non-VIEW ones, so an
        // earlier link does not count as handled for this one.
        PromoPreferences.setLinkHandled(false);

        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            linkHandler.handleIntent(intent);
        }
    }

    public String getLinkedCode(Context context) {
        return linkHandler.getLinkedCode(context);
    }

    public boolean canUseReferralCodes() {
        boolean isActive = PromoSettings.isReferralEnabled();

        // Apply client-specific limitations
        if (ClientInfoManager.getInstance().isAuthorized()) {
            // Signed-out users get the global setting alone; signed-in users also need client info
            // that allows referral codes, so missing info turns it off.
            isActive = isActive
                    && ClientInfoManager.getInstance().getClientInfo() != null
                    && ClientInfoManager.getInstance().getClientInfo().isCanUseReferralCodes();
        }

        return isActive;
    }

    public boolean isCodeRequired() {
        return PromoSettings.isCodeRequired();
    }

    public boolean isPromoEnabled() {
        return PromoPreferences.isPromoEnabled();
    }

    public boolean isReferralActive() {
        return PromoPreferences.isReferralActive();
    }

    public boolean isPromoActive() {
        return PromoPreferences.isPromoActive();
    }

    public String getDefaultLinkCode() {
        return PromoLinkInfo.getLinkedCode();
    }

    public String getLinkHandlerState() {
        return linkHandler.getState();
    }

    public void saveOrderCode() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        // With no active order the code is stored under an empty order id.
        String orderId = activeOrder != null ? String.valueOf(activeOrder.getOrderId()) : "";

        codeStore.saveOrderCode(orderId);
    }

    public boolean hasOrderPromo() {
        CreatedOrder activeOrder = OrderProvider.getInstance().getActiveOrder();
        // Derived as in saveOrderCode, so without an active order this looks up a code saved under
        // the empty id.
        String orderId = activeOrder != null ? String.valueOf(activeOrder.getOrderId()) : "";

        return codeStore.hasOrderPromo(orderId);
    }

    public boolean isLinkAvailable() {
        return PromoLinkInfo.isAvailable();
    }

    public void setDefaultCode(String code) {
        PromoPreferences.setDefaultCode(code);
    }

    public CompareTaxiLink getCompareTaxiLink() {
        return CompareTaxiLink.getInstance();
    }

    public boolean isCompareLinkReady() {
        return CompareTaxiLink.isInitialized();
    }

    public PartnerLink getPartnerLink() {
        return PartnerLink.getInstance();
    }

    public boolean isPartnerLinkReady() {
        return PartnerLink.isInitialized();
    }

    public void sendPromoCodes() {
        for (PromoCode code : (List<PromoCode>) getPromoCodes()) {
            // Codes of kind "promo", the ones handleResponses builds from server responses, are
            // skipped; every other non-null code is written as Gson JSON.
            if (code != null && !code.getKind().equals("promo")) {
                PromoPreferences.storePromoCode(code.toGson(new Gson()));
            }
        }
    }

    private static List<CodeResponse> fetchPromoCodes(int walletType) throws Exception {
        return PromotionManager.fetchPromoCodes(walletType);
    }

    private List<CodeResponse> handleResponses(List<CodeResponse> responses) {
        List<PromoCode> codes;

        if (!responses.isEmpty()) {
            codes = new ArrayList<>();

            for (CodeResponse response : responses) {
                // Responses without a name are skipped; kept ones get their name copied into the
                // code and kind "promo" before being wrapped.
                if (response != null && response.getName() != null) {
                    response.setCode(response.getName());
                    response.setKind("promo");

                    codes.add(new PromoCode(response, 0));
                }
            }
        } else {
            codes = new ArrayList<>();
        }

        // Stored even when no response was usable, so an empty response list replaces the saved
        // server codes with an empty list before the selection is rechecked.
        PromoPreferences.setServerPromoCodes(codes);

        syncSelectedCode();

        // The original responses are returned, skipped ones included.
        return responses;
    }

    private void syncSelectedCode() {
        String storedCode = PromotionFacade.getInstance().getCodeTitle();
        List codes = PromotionFacade.getInstance().getPromoCodes();

        // With no saved codes any selection is cleared.
        if (codes == null || codes.isEmpty()) {
            PromotionFacade.getInstance().setSelectedCode("");
            return;
        }

        // An empty stored title is left as it is; otherwise it survives only if a saved code
        // matches it ignoring case, e.g. stored "SUMMER" stays with a saved "summer" but is
        // cleared when only "WINTER" exists.
        if (!storedCode.isEmpty()) {
            boolean isStoredCodeValid = false;

            for (PromoCode code : (List<PromoCode>) codes) {
                if (code != null && code.getCode() != null && code.getCode().equalsIgnoreCase(storedCode)) {
                    isStoredCodeValid = true;
                    break;
                }
            }

            if (!isStoredCodeValid) {
                PromotionFacade.getInstance().setSelectedCode("");
            }
        }
    }

    public Single<List<CodeResponse>> loadPromoCodes(int walletType) {
        // fromCallable defers the fetch until subscription and turns a thrown exception into an
        // error; no scheduler is set, so it runs on the subscribing thread unless the caller adds
        // one.
        return Single.fromCallable(() -> fetchPromoCodes(walletType))
                .map(this::handleResponses);
    }

    public double getBonusRate() {
        return PromoSettings.getBonusRate();
    }

    public double getBonusThreshold() {
        return PromoSettings.getBonusThreshold();
    }

    public boolean isBonusAllowed() {
        return PromoSettings.isBonusAllowed();
    }

    public boolean isBonusValid() {
        return PromoSettings.isBonusValid();
    }

    public boolean isBonusActive() {
        return PromoPreferences.isBonusActive();
    }

    public double getBonusPercent() {
        return PromoSettings.getBonusPercent();
    }

    public double getBonusMaximum() {
        return PromoSettings.getBonusMaximum();
    }

    public double getBonusMinimum() {
        return PromoSettings.getBonusMinimum();
    }

    public String getBonusTitle() {
        return PromoSettings.getBonusTitle();
    }

    public String getBonusDescription() {
        return PromoSettings.getBonusDescription();
    }

    public double getBonusAmount() {
        return PromoSettings.getBonusAmount();
    }

    public boolean isBonusRequired() {
        return PromoPreferences.isBonusRequired();
    }

    public String getBonusCode() {
        return PromoSettings.getBonusCode();
    }

    public double getBonusLimit() {
        return PromoSettings.getBonusLimit();
    }

    public long getBonusTimestamp() {
        return PromoPreferences.getBonusTimestamp();
    }

    public void setBonusTimestamp(long timestamp) {
        PromoPreferences.setBonusTimestamp(timestamp);
    }

    public String getSelectedCode() {
        String code = PromoSettings.getSelectedCode();

        // Null and empty both come back as an empty string, so callers need no null check.
        if (code != null && !code.isEmpty()) {
            return code;
        }

        return "";
    }

    public boolean isCheckInProgress() {
        return checkInProgress;
    }

    public void setCheckInProgress(boolean checkInProgress) {
        this.checkInProgress = checkInProgress;
    }

    public boolean canUsePromoCodes() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();

        boolean canUsePromo = info != null && info.isCanUsePromoCodes();
        // Missing client info makes both flags false.
        boolean canUseReferral = info != null && info.isCanUseReferralCodes();
        boolean hasLink = PromotionFacade.getInstance().isLinkAvailable();

        // && binds tighter than ||, so this means promo allowed, or referral allowed while no link
        // is available: with promo off, referral on and a link present the result is false.
        return canUsePromo || canUseReferral && !hasLink;
    }

    public String getDefaultCode() {
        return Preferences.defaultCode;
    }

    public void addPromoCode(PromoCode code) {
        // A null or empty code is ignored before anything is read.
        if (code == null || code.isEmpty()) {
            return;
        }

        List codes = getPromoCodes();
        Gson gson = new Gson();

        String serialized = code.toGson(gson);

        // Nothing is added when the JSON is null or empty, or when an equal code, by
        // PromoCode.equals, is already saved.
        if (serialized != null && !serialized.isEmpty() && !codes.contains(code)) {
            PromoPreferences.addPromoCode(serialized);
        }
    }

    public void clearBonusState() {
        PromoPreferences.clearBonusState();
    }

    public void clearCache() {
        PromoPreferences.clearCache();
    }

    public void setBonusFlag(boolean flag) {
        PromoPreferences.setBonusFlag(flag);
    }

    public void resetBonus() {
        PromoPreferences.resetBonus();
    }

    public void clearSelectedCode() {
        PromoPreferences.setSelectedCode("");
    }

    public String getCodeTitle() {
        return PromoPreferences.getCodeTitle();
    }

    public String getReferralCode() {
        return PromoPreferences.getReferralCode();
    }

    public void setLinkedCode(String code) {
        PromoPreferences.setLinkedCode(code);
    }

    public String getStoredCode() {
        return PromoPreferences.getStoredCode();
    }

    public void setSelectedCode(String code) {
        PromoPreferences.setSelectedCode(code);
    }

    public PromoCode findPromoCode(String code) {
        // Returns the first saved code matching ignoring case, skipping null or empty entries;
        // null for a null or empty query or when nothing matches.
        if (code != null && !code.isEmpty()) {
            List codes = getPromoCodes();

            if (codes != null && !codes.isEmpty()) {
                for (PromoCode item : (List<PromoCode>) codes) {
                    if (item != null && !item.isEmpty() && item.getCode() != null && item.getCode().equalsIgnoreCase(code)) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    public void applyLinkedCode() {
        // Same source as getDefaultLinkCode.
        String linked = PromoLinkInfo.getLinkedCode();

        // An empty link code leaves the current linked code in place.
        if (!TextUtils.isEmpty(linked)) {
            setLinkedCode(linked);
        }
    }

    public void clearPromoState() {
        PromoPreferences.clearPromoState();
    }

    public void resetAll() {
        // Link data is cleared before the selected code; clearPromoLinks also drops the compare
        // link and the cached destination address.
        PromotionFacade.getInstance().clearPromoLinks();
        PromotionFacade.getInstance().clearSelectedCode();
    }

    public void clearPromoLinks() {
        CompareTaxiLink.destroy();
        PromoPreferences.clearLinkData();
        OrderProvider.getInstance().setDestinationAddressCache(null);
    }

    public String getSelectedCodeTitle() {
        String orderCode = getOrderCode();

        // A null order code gives an empty title instead of a lookup.
        return orderCode != null ? PromoSettings.getTitleForCode(orderCode) : "";
    }

    public void setDefaultCodeFromApp() {
        String app = PromoLinkInfo.getAppCode();
        // Passed to setDefaultCode without an emptiness check, unlike applyLinkedCode.
        setDefaultCode(app);
    }

    public List getPromoCodes() {
        // The stored set is read and parsed on every call; nothing is cached here.
        Set codes = PromoPreferences.getPromoCodes();
        Gson gson = new Gson();

        return codeParser.parse(codes, gson);
    }

    public String getOrderCode() {
        return PromoPreferences.getOrderCode();
    }

    public void clearReferralCode() {
        PromoPreferences.setLinkedCode("");
    }

    /** The client has used a referral code already, so another one gives nothing. */
    public boolean isReferralCodeUsed() {
        ClientInfo info = ClientInfoManager.getInstance().getClientInfo();
        return info != null && info.isRefCodeFromUsersUsed();
    }

    /** The code last applied: the one selected once the service took it (MainActivity.onCodeActivated). */
    public String getLastAppliedCode() {
        // The same value syncSelectedCode checks against the saved codes.
        return getCodeTitle();
    }

    public boolean isRateAppEnabled() {
        return PromoSettings.isRateAppEnabled();
    }

    public boolean shouldShowRateApp() {
        // True until disableRateApp has been called.
        return !PromoPreferences.isRateAppDisabled();
    }

    public void disableRateApp() {
        PromoPreferences.setRateAppDisabled();
    }

    public boolean isSharingEnabled() {
        // Follows the same rule as canUseReferralCodes.
        return canUseReferralCodes();
    }

    public boolean shouldShowSharing() {
        // True until markSharingShown has been called.
        return !PromoPreferences.isSharingShown();
    }

    public void markSharingShown() {
        PromoPreferences.setSharingShown();
    }
}
