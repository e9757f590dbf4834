/*
 * Represents a saved card read from JSON. It has display helpers for the masked number and brand
 * checks that set SberPay cards apart.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

import app.logging.Logger2;

@Keep
public class CardForStorage implements CommonCard {
    private static final String BRAND_MASTERCARD = "mastercard";
    private static final String BRAND_VISA = "visa";
    private static final String BRAND_MASTER_CARD = "master_card";
    private static final String JCB_CARD = "jcb";
    private static final String SBER_PAY = "sberPay";

    @SerializedName("authorized")
    private boolean isAuthorized;
    @SerializedName("family_available")
    private boolean familyAvailable;
    @SerializedName("id")
    private String cardId = "";
    @SerializedName("number")
    private String number = "";
    @SerializedName("brand")
    private String brand = "";
    /**
     * aggregatorType has no default, so isSberPayCard tests it for null; the other strings start
     * empty.
     */
    @SerializedName("aggregator_type")
    private String aggregatorType;
    @SerializedName("payment_system")
    private String paymentSystem = "";
    /**
     * userPhone has no SerializedName, so Gson maps it under its own field name.
     */
    private String userPhone = "";

    public String getCardId() {
        return cardId;
    }

    /**
     * Swaps each ASCII asterisk for the asterisk operator character ∗ for display.
     */
    public String getNumber() {
        return number.replaceAll("\\*", "∗");
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    /**
     * Returns ∗∗∗∗ plus the last four characters when they are four digits after trimming, so
     * "5469 **** **** 1234" gives "∗∗∗∗1234". A null or empty number gives null, as does a
     * non-digit tail. A number shorter than four characters makes substring throw, which is logged
     * and also gives null.
     */
    public String getTruncatedNumber() {
        if (TextUtils.isEmpty(this.number)) {
            return null;
        }
        try {
            String last4Digits = this.number.substring(this.number.length() - 4).trim();
            Pattern pattern = Pattern.compile("^\\d{4}$", Pattern.CASE_INSENSITIVE);
            if (pattern.matcher(last4Digits).matches()) {
                return "∗∗∗∗" + last4Digits;
            }
            return null;
        } catch (Exception e) {
            Logger2.getInstance().logException(e);
            return null;
        }
    }

    public String getUserPhone() {
        return userPhone;
    }

    public boolean isAuthorized() {
        return isAuthorized;
    }

    /**
     * "mastercard" counts whatever the aggregator is, but "master_card" counts only for a card
     * that is not a SberPay card.
     */
    public boolean isBrandMasterCard() {
        return brand.equals(BRAND_MASTERCARD) || (brand.equals(BRAND_MASTER_CARD) && !isSberPayCard());
    }

    /**
     * A SberPay card never counts as Visa, even when its brand is visa.
     */
    public boolean isBrandVisa() {
        return brand.equals(BRAND_VISA) && !isSberPayCard();
    }

    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    public boolean isSberPayCard() {
        return aggregatorType != null && aggregatorType.equals(SBER_PAY);
    }

    public void setAggregatorType(String aggregatorType) {
        this.aggregatorType = aggregatorType;
    }

    public void setAuthorized(boolean authorized) {
        isAuthorized = authorized;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setFamilyAvailable(boolean familyAvailable) {
        this.familyAvailable = familyAvailable;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPaymentSystem(String paymentSystem) {
        this.paymentSystem = paymentSystem;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }
}
