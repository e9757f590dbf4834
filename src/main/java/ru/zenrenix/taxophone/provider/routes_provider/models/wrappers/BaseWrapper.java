package ru.zenrenix.taxophone.provider.routes_provider.models.wrappers;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Version of a cached route-provider file; a newer version on the server means a refresh.
 */
@Keep
public class BaseWrapper {

    @SerializedName("version")
    private int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
