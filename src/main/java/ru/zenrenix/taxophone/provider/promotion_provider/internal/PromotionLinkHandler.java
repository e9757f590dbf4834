/*
 * Reads the data URI of an opening intent and stores any promo code and partner parameters it
 * carries in the app's promo stores. It then marks the link as handled, both in preferences and in
 * this object's state.
 */
package ru.zenrenix.taxophone.provider.promotion_provider.internal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.promostore.PromoLinkInfo;
import app.promostore.PromoPreferences;
import ru.zenrenix.taxophone.provider.promotion_provider.models.CompareTaxiLink;
import ru.zenrenix.taxophone.provider.promotion_provider.models.PartnerLink;

/**
 * Reads a promo link the app was opened with: "code" (a promo or referral code), "app" (the app's
 * own code), and "partner_id"/"partner_code" of a partner, or of a price comparison service when
 * "source" is "compare".
 */
public class PromotionLinkHandler {

    public static final String STATE_NONE = "none";
    public static final String STATE_HANDLED = "handled";

    private String state = STATE_NONE;

    public void handleIntent(Intent intent) {
        Uri uri = intent.getData();
        // getQueryParameter throws on an opaque URI, so such a URI is skipped without anything
        // being marked as handled.
        if (uri == null || uri.isOpaque()) {
            return;
        }
        String code = uri.getQueryParameter("code");
        if (code != null && !code.isEmpty()) {
            PromoLinkInfo.set(code, uri.getQueryParameter("app"));
            PromoPreferences.setLinkedCode(code);
        }
        String partnerId = uri.getQueryParameter("partner_id");
        if (partnerId != null && !partnerId.isEmpty()) {
            String partnerCode = uri.getQueryParameter("partner_code");
            if ("compare".equals(uri.getQueryParameter("source"))) {
                CompareTaxiLink.init(partnerId, partnerCode);
            } else {
                PartnerLink.init(partnerId, partnerCode);
            }
        }
        // Reached for every hierarchical URI, even one with no code and no partner, so a plain
        // link also counts as handled.
        PromoPreferences.setLinkHandled(true);
        state = STATE_HANDLED;
    }

    public String getLinkedCode(Context context) {
        String code = PromoLinkInfo.getLinkedCode();
        // Falls back to the stored referral code when the link info holds no code.
        return code != null ? code : PromoPreferences.getReferralCode();
    }

    public String getState() {
        return state;
    }
}
