/*
 * Holds a client id and invoice sum under Gson keys; isValid needs both to be positive, so client
 * 0 or sum 0.0 fails.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class CreateInvoiceParam {

    @SerializedName("client_id")
    private final int clientId;

    @SerializedName("invoice_sum")
    private final double invoiceSum;

    public CreateInvoiceParam(int clientId, double invoiceSum) {
        this.clientId = clientId;
        this.invoiceSum = invoiceSum;
    }

    public boolean isValid() {
        return clientId > 0 && invoiceSum > 0;
    }
}
