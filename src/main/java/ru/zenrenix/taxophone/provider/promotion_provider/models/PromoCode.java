package ru.zenrenix.taxophone.provider.promotion_provider.models;

import androidx.annotation.Keep;

import com.google.gson.Gson;

/**
 * A promo or referral code the client can choose in the order form: the code, its kind, the
 * bonus it gives, how many uses are left and until when it is valid. Stored as its JSON.
 */
@Keep
public class PromoCode {

    private String code;
    private String kind;
    private String value;
    private int left;
    private String until;

    /** left is taken when the server does not say how many uses are left. */
    public PromoCode(CodeResponse response, int left) {
        this.code = response.getCode();
        this.kind = response.getKind();
        this.value = String.valueOf(response.getBonus());
        this.left = response.getLeft() > 0 ? response.getLeft() : left;
        this.until = response.getUntil();
    }

    public String getCode() {
        return code;
    }

    public String getKind() {
        return kind != null ? kind : "";
    }

    public String getValue() {
        return value;
    }

    public double getNumberValue() {
        try {
            return value != null ? Double.parseDouble(value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getLeft() {
        return left;
    }

    public String getLeftString() {
        return String.valueOf(left);
    }

    public String getUntilString() {
        return until != null ? until : "";
    }

    public boolean isEmpty() {
        return code == null || code.isEmpty();
    }

    public String toGson(Gson gson) {
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PromoCode)) {
            return false;
        }
        PromoCode other = (PromoCode) o;
        return code != null ? code.equalsIgnoreCase(other.code) && getKind().equals(other.getKind()) : other.code == null;
    }

    @Override
    public int hashCode() {
        return code != null ? code.toLowerCase().hashCode() : 0;
    }
}
