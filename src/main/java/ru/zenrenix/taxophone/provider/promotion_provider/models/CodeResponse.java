package ru.zenrenix.taxophone.provider.promotion_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer about a promo or referral code: its kind ("promo", "referral", or
 * "unknown" for a code the service does not know), the bonus it gives and whether the client has
 * it activated already. The client's promo codes come in the same shape.
 */
@Keep
public class CodeResponse {

    @SerializedName("code")
    private String code;
    @SerializedName("name")
    private String name;
    @SerializedName("kind")
    private String kind;
    @SerializedName("bonus")
    private int bonus;
    @SerializedName("activated")
    private boolean activated;
    @SerializedName("left")
    private int left;
    @SerializedName("until")
    private String until;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind != null ? kind : "unknown";
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public int getBonus() {
        return bonus;
    }

    public boolean isActivated() {
        return activated;
    }

    public int getLeft() {
        return left;
    }

    public String getUntil() {
        return until;
    }
}
