/*
 * Gson model of the result code and description of a server answer.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The code every answer of the server carries; 0 is success.
 */
@Keep
public class ResponseBase {

    /**
     * Starts at -1, so an answer without "code" reads as a failure in isResultSuccess.
     */
    @SerializedName("code")
    private int code = -1;

    @SerializedName("descr")
    private String description;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isResultSuccess() {
        return code == 0;
    }
}
