package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The gate's "meta" block of a transaction: how the payment is to be confirmed (web_form, amount)
 * and the page to confirm it on.
 */
@Keep
public class Meta {

    @SerializedName("confirmation")
    private String confirmation;
    @SerializedName("confirmation_path")
    private String confirmationPath;

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
