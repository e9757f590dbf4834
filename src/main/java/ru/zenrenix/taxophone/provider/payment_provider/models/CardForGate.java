/*
 * Carries the card data a client enters, plus owner, taxi and contact details, as a
 * Gson-serialized object for the payment gate. It then holds the authorization details set
 * afterwards. Owner id, taxi id, email and phone come from app singletons when the object is
 * built. The authorization type decides whether confirmation goes through an app or a web form.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import startup.InitialDataLoader;

import tellato.VtmSelector;

import auth.AuthManager;

import clientinfo.ClientInfoManager;

@Keep
public class CardForGate implements CommonCard {

    public static final String AUTH_TYPE_WEB_FORM = "web_form";

    @SerializedName("card_phone")
    private String cardPhone;
    /**
     * These three fields have no SerializedName, so Gson uses their field names; only the setters
     * fill them, never the constructor.
     */
    private String authorizationId;
    private String authorizationType;
    private String authorizationPath;
    @SerializedName("owner_id")
    private String ownerId = InitialDataLoader.getInstance().getStoredPaymentGateOwner();
    @SerializedName("owner_type")
    private String ownerType = "client";
    @SerializedName("taxi_id")
    private String taxiId = VtmSelector.getInstance().getSelectedVtmKey();

    @SerializedName("card_number")
    private String number;
    @SerializedName("card_holder")
    private String holder;
    @SerializedName("card_expiry")
    private String expiry;
    @SerializedName("card_cvv")
    private String cvv;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;

    /**
     * number must not be null, since dashes are stripped with replaceAll: "4276-1234" becomes
     * "42761234".
     */
    public CardForGate(String number, String holder, String expiry, String cvv) {
        this.number = number.replaceAll("-", "");
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;
        this.email = ClientInfoManager.getInstance().getEmail();
        // Keeps only the digits of the stored login, so "+7 (900) 123-45-67" becomes
        // "79001234567".
        this.phone = AuthManager.getInstance().getStoredLogin().replaceAll("[^0-9]", "");
    }

    /**
     * The card fields are empty, but email, phone, owner and taxi id are still filled from the
     * singletons.
     */
    public static CardForGate getEmpty() {
        return new CardForGate("", "", "", "");
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getCvv() {
        return cvv;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolder() {
        return holder;
    }

    public String getNumber() {
        return number;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxiId() {
        return taxiId;
    }

    /**
     * True only for app2app authorization whose path starts with sberpay.
     */
    public boolean needToOpenSBOL() {
        return authorizationType != null && authorizationType.equals("app2app") &&
                authorizationPath != null && authorizationPath.startsWith("sberpay");
    }

    /**
     * A null or unknown authorization type counts as app authorization here, while
     * requiresWebAuthorization is false for it.
     */
    public boolean requiresAppAuthorization() {
        return !AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public boolean requiresWebAuthorization() {
        return AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    public void setCardPhone(String cardPhone) {
        this.cardPhone = cardPhone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
